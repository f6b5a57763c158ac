/*
 * Keeps a static handle to the running Application and can tell whether the current process is the
 * app's main one.
 */
package com.mivivex.base.base

import android.app.Application
import android.os.Process

abstract class BaseApplication : Application(){
    companion object{
        private var instance: BaseApplication? = null
        /**
         * Throws if called before onCreate has stored the instance.
         */
        fun instance() = instance!!
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun isAppProcess(): Boolean{
        val processName = getCurrentProcessName()
        // The main process is named after the package, so a case-insensitive match means this is
        // it; processes with other names fail the check.
        if (processName != null && processName.equals(packageName, ignoreCase = true))
            return true
        else
            return false
    }
    private fun getCurrentProcessName(): String? {
        val pid = Process.myPid()
        var processName: String? = null
        val manager = applicationContext.getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
        for (process in manager.runningAppProcesses){
            try {
                if (process.pid == pid){
                    processName = process.processName
                    break
                }
            }catch (e: Exception){

            }
        }
        // Null when no running process entry has this pid.
        return processName
    }
}
