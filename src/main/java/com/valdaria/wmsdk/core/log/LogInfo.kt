package com.valdaria.wmsdk.core.log

class LogInfo(var dates: String, var log: String) {
    override fun toString(): String {
        // With dates "t1" and log "boot" this yields "[t1] boot".
        return "[$dates] $log"
    }
}
