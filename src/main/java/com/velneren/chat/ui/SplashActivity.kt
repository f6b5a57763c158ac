/*
 * Forwards straight to MainAppActivity and finishes, so the splash does not remain on the back
 * stack. It also carries start-time logging built on TimeUtils timers.
 */
package com.velneren.chat.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.LogUtils
import com.velneren.chat.utils.TimeUtils

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainAppActivity::class.java))
        finish()
    }

    /**
     * Stores the cold_start timer reading, clamped to 0 when not positive, and starts the
     * hot_start timer that onWindowFocusChanged reads.
     */
    private fun calculateStartTime() {
        val coldStartTime = TimeUtils.getTimeCalculate("cold_start")
        TimeUtils.sColdStartTime = if (coldStartTime > 0) coldStartTime else 0
        TimeUtils.beginTimeCalculate("hot_start")
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // With both readings positive they are summed, for example 1200 + 800 = 2000 ms, and
            // logged when under 50000. Otherwise a hot reading alone is logged when it is between
            // 1 and 29999.
            val hotStartTime = TimeUtils.getTimeCalculate("hot_start")
            if (TimeUtils.sColdStartTime > 0 && hotStartTime > 0) {
                val coldStartTime: Long = TimeUtils.sColdStartTime + hotStartTime
                if (coldStartTime < 50000) {
                    LogUtils.d(SplashActivity::class.java.simpleName, "50000")
                }
            } else if (hotStartTime > 0 && hotStartTime < 30000) {
                LogUtils.d(SplashActivity::class.java.simpleName, "30000")
            }
        }
    }

}
