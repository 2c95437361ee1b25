/*
 * Keeps an in-memory list of timestamped log lines and echoes each one to Logcat. Lines are
 * recorded only outside Production builds and only when debug mode is on. getLogs returns a
 * NativeBridge prefix followed by every entry, one per line.
 */
package com.valdaria.wmsdk.core.log

import android.util.Log
import com.valdaria.wmsdk.core.base.BaseRepository
import com.valdaria.wmsdk.core.base.WMSDKCore
import com.valdaria.wmsdk.core.configuration.SdkConfigManager
import gualrdi.NativeBridge
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date

internal open class LogRepository : BaseRepository()
{
    /**
     * Grows until clearLogs is called and has no size limit. Network threads push to it too, so
     * it is synchronized.
     */
    private val logs = Collections.synchronizedList(mutableListOf<LogInfo>())

    open fun pushLog(log:String){
        // Either check returning early means the line is neither stored nor printed to Logcat.
        if(SdkConfigManager.instance.getBuildType() == WMSDKCore.BuildType.Production) return
        if(!SdkConfigManager.instance.getDebugMode()) return

        // A new formatter is made on each call, so no formatter instance is shared between pushing
        // threads.
        val dates: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        try {
            val logInfo:LogInfo = LogInfo(date=dates,log=log)
            this.logs.add(logInfo)
            Log.d("wmsdk",logInfo.toString())
        } catch (e: Exception) {
            Log.d("wmsdk","[pushLog] Exception : " + e)
        }
    }
    open fun clearLogs(){
        this.logs.clear()
    }
    open fun getLogs():String?{
        var ret = NativeBridge.getString(1467)
        // Iterating a synchronized list needs a manual lock on it, or a concurrent add could throw
        // ConcurrentModificationException.
        synchronized(this.logs) {
            for(log in this.logs) {
                ret = ret + log.toString() + "\n"
            }
        }
        return ret
    }
}
