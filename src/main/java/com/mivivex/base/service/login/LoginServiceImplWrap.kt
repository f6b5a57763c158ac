/*
 * A singleton that forwards login, update and protocol calls to provider implementations found
 * through ARouter. Each method delegates directly with no checks, so an unset lateinit field
 * throws on first use.
 */
package com.mivivex.base.service.login

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.launcher.ARouter
import com.mivivex.base.model.LoginInfo

// Services are injected by ARouter from their route paths
object LoginServiceImplWrap {

    @Autowired(name = "/login/login_service")
    lateinit var service: LoginService

    @Autowired(name = "/login/update")
    lateinit var updateService: UpdateService


    @Autowired(name = "/login/protocol")
    lateinit var protocolService : ProtocolService

    /**
     * Runs on first access of the object, so the fields are filled before any delegate call.
     */
    init {
        ARouter.getInstance().inject(this)
    }

    fun isLogin(): Boolean = service.isLogin()

    fun getLoginInfo(): LoginInfo? = service.getLoginInfo()

    fun removeLoginInfo() = service.removeLoginInfo()

    fun start(context: Context?): LiveData<LoginInfo> = service.start(context)

    /**
     * Reads through service on each access, with no cached reference.
     */
    val liveData: LiveData<LoginInfo>
        get() = service.liveData


     fun startUpdateActivity(context: Context?, activity: Activity, bundle: Bundle?) = updateService.start(context, activity, bundle)



     fun startProtocolActivity(context: Context?, activity: Activity, bundle: Bundle?) = protocolService.start(context, activity, bundle)

}
