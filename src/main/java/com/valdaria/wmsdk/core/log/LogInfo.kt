package com.valdaria.wmsdk.core.log

class LogInfo(var date: String, var log: String) {
    override fun toString(): String {
        // With date "t1" and log "boot" this yields "[t1] boot".
        return "[$date] $log"
    }
}
