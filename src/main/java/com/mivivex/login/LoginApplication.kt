/*
 * Runs when the process starts. It initializes MMKV, then ARouter, then Koin with the network,
 * repository and view-model modules; MMKV must be initialized before UserManager's defaultMMKV
 * call.
 */
package com.mivivex.login

import android.app.Application
import com.alibaba.android.arouter.launcher.ARouter
import com.mivivex.login.di.loginRepoModule
import com.mivivex.login.di.loginViewModelModule
import com.mivivex.login.di.retrofitModule
import com.tencent.mmkv.MMKV
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class LoginApplication:Application(){
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        ARouter.init(this)
        startKoin {
            androidContext(this@LoginApplication)
            modules(listOf(retrofitModule, loginRepoModule, loginViewModelModule))
        }
    }
}
