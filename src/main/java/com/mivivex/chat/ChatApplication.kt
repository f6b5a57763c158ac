/*
 * Keeps the running Application in a static field set in onCreate; instance() throws if called
 * before that.
 */
package com.mivivex.chat

import android.app.Application

class ChatApplication : Application() {
    companion object {
        private var instance: Application? = null
        fun instance() = instance!!
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
