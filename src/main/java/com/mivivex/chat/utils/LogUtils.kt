package com.mivivex.chat.utils

import android.util.Log

/**
 * Logcat output of the call module under one tag.
 */
object LogUtils {
    private const val TAG = "KDClient"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
