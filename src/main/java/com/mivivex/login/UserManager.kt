/*
 * Stores the current LoginInfo as a Parcelable in the default MMKV store under a single key, and
 * each getter decodes it again instead of caching it. saveLoginInfo and removeLoginInfo also post
 * the new value or null to a LiveData, but only while it has observers. saveUserInfo writes
 * without posting. start opens LoginActivity and hands back that LiveData so the caller can
 * observe the login result.
 */
package com.mivivex.login

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.mivivex.base.model.LoginInfo
import com.mivivex.login.ui.LoginActivity
import com.tencent.mmkv.MMKV
import android.content.Context

object UserManager {

    private const val LOGIN_DATA = "login_data"

    private var mkv: MMKV = MMKV.defaultMMKV()

    private val liveData = MutableLiveData<LoginInfo>()

     val loginLiveData : MutableLiveData<LoginInfo>
         get() = liveData

    @JvmStatic
    fun getLoginInfo(): LoginInfo? {
        return mkv.decodeParcelable(LOGIN_DATA, LoginInfo::class.java)
    }

    @JvmStatic
    fun getToken() :String?{
        return getLoginInfo()?.token
    }

    @JvmStatic
    fun getUserName() :String?{
        return getLoginInfo()?.username
    }

    @JvmStatic
    fun getUserId(): Int? {
        // Returns -1 when nothing is stored or user_id is null.
        return if (getLoginInfo()?.user_id == null) -1 else getLoginInfo()?.user_id
    }

    fun saveLoginInfo(loginInfo: LoginInfo){
        mkv.encode(LOGIN_DATA, loginInfo)
        // When no one is observing, nothing is posted, so a later observer sees whatever value was
        // posted before.
        if (liveData.hasObservers()) {
            liveData.postValue(loginInfo)
        }
    }

    fun saveUserInfo(loginInfo: LoginInfo){
        mkv.encode(LOGIN_DATA, loginInfo)
    }

    fun isLogin() : Boolean{
        return getLoginInfo() != null
    }

    @JvmStatic
    fun removeLoginInfo() {
        mkv.removeValueForKey(LOGIN_DATA)
        if (liveData.hasObservers()) {
            liveData.postValue(null)
        }
    }

    fun start(context: Context?): LiveData<LoginInfo> {
        // The context must be non-null; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start
        // the screen.
        context!!.startActivity(Intent(context,LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return liveData
    }

}
