/*
 * Exposes the login state to other modules through the LoginService interface, routed at
 * "/login/login_service". Every query and action is passed unchanged to the UserManager singleton,
 * so this class keeps no state of its own and init has nothing to set up.
 */
package com.mivivex.login.service

import android.content.Context
import androidx.lifecycle.LiveData
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivivex.base.model.LoginInfo
import com.mivivex.base.service.login.LoginService
import com.mivivex.login.UserManager

@Route(path = "/login/login_service")
class LoginServiceImpl : LoginService {
    override fun init(context: Context?) {
    }

    override fun isLogin(): Boolean {
        return UserManager.isLogin()
    }

    override fun getLoginInfo(): LoginInfo? {
        return UserManager.getLoginInfo()
    }

    override fun removeLoginInfo() {
        UserManager.removeLoginInfo()
    }

    override fun start(context: Context?): LiveData<LoginInfo> {
        return UserManager.start(context)
    }

    override val liveData: LiveData<LoginInfo>
        get() = UserManager.loginLiveData
}
