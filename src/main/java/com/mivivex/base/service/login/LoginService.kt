/*
 * Login provider contract, resolved through ARouter, that reports login state, exposes the stored
 * profile as LiveData and clears it.
 */
package com.mivivex.base.service.login

import android.content.Context
import androidx.lifecycle.LiveData
import com.alibaba.android.arouter.facade.template.IProvider
import com.mivivex.base.model.LoginInfo

interface LoginService : IProvider {
    val liveData: LiveData<LoginInfo>
    fun isLogin(): Boolean
    fun getLoginInfo(): LoginInfo?
    fun removeLoginInfo()
    fun start(context: Context?): LiveData<LoginInfo>
}
