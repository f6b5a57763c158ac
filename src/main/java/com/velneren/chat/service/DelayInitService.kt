/*
 * Runs deferred startup work on the IntentService worker thread; an intent whose "taskName" extra
 * is "init" starts Bugly crash reporting.
 */
package com.velneren.chat.service

import android.app.IntentService
import android.content.Intent

import com.blankj.utilcode.util.LogUtils
import com.tencent.bugly.crashreport.CrashReport

class DelayInitService : IntentService("DelayInitService") {

    override fun onHandleIntent(intent: Intent?) {
        // Throws when the intent or its extras are null.
        val extras = intent!!.extras!!

        //初始化bugly
        if (extras.getString("taskName") == "init") {
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
            LogUtils.e("DelayInitService", "init success")
        }
    }

}
