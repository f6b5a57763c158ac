/*
 * Drives the login, registration, verification-code, password-reset and phone-change screens. Each
 * public method checks its inputs on the calling thread, then launches a coroutine in
 * viewModelScope that calls the matching LoginRepository method and maps the NetResult onto a
 * LiveData the UI observes. Success is reported as the SUCCESS string or true, and failure as the
 * error message or false. Only login and register show and hide the shared loading dialog around
 * the request.
 */
package com.mivivex.login.ui

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseViewModel
import com.mivivex.base.base.Preferences
import com.mivivex.login.UserManager
import com.win.lib_net.model.NetResult
import kotlinx.coroutines.launch

class LoginViewModel(private val loginRepo: LoginRepository) : BaseViewModel() {

    /**
     * Holds SUCCESS after a successful login, otherwise the error message, so observers tell the
     * outcomes apart by comparing the value with SUCCESS.
     */
    val loginResult = MutableLiveData<String>()
    val registerResult = MutableLiveData<String>()
    val codeResult = MutableLiveData<String>()
    val updatePhoneLiveData = MutableLiveData<Boolean>()
    val forgetPassWordLiveData = MutableLiveData<Boolean>()

    companion object {
        // Value posted to the String LiveData fields when a request succeeds.
        const val SUCCESS = "success"
    }

    fun login(phone: String, type: String, password: String, code: String) {
        // Only the phone is checked here, so password or code may still be empty when they reach
        // the repository.
        if (phone.isEmpty()) {
            ToastUtils.showShort("手机号不能为空")
            return
        }
        loadingUI.showDialog.postValue("登录中...")
        viewModelScope.launch {

            // Read on every login, so a token stored after this ViewModel was created is still
            // used.
            val tokenString = Preferences.decodeString("device_token")

            // Fall back to a placeholder token when none has been stored
            val token = if (tokenString.isNullOrBlank()) {
                "11"
            } else {
                tokenString
            }
            val result = loginRepo.login(phone, type, password, code, token)
            when (result) {
                is NetResult.Success -> {
                    // Login data is saved before loginResult is posted, so an observer that
                    // navigates on SUCCESS finds UserManager already filled.
                    UserManager.saveLoginInfo(result.data)
                    loginResult.postValue(SUCCESS)
                }
                is NetResult.Error -> {
                    Log.e("LoginViewModel", result.exception.msg.toString())
                    loginResult.postValue(result.exception.msg)
                }
            }
            // Runs after both branches, so the dialog shown before launch closes on success and on
            // error alike.
            loadingUI.dismissDialog.call()
        }
    }

    fun register(username: String, password: String, code: String) {
        if (username.isEmpty()) {
            ToastUtils.showShort("手机号不能为空.")
            return
        }
        if (password.isEmpty()) {
            ToastUtils.showShort("密码不能为空.")
            return
        }
        if (code.isEmpty()) {
            ToastUtils.showShort("验证码不能为空.")
            return
        }
        viewModelScope.launch {
            loadingUI.showDialog.postValue("注册中...")
            val result = loginRepo.register(username, password, code)
            when (result) {
                is NetResult.Success -> registerResult.postValue(SUCCESS)
                is NetResult.Error -> registerResult.postValue(result.exception.msg)
            }
            loadingUI.dismissDialog.call()
        }
    }

    /**
     * Does no input check and shows no loading dialog. modular is passed unchanged to the
     * repository.
     */
    fun getCode(phone: String,modular:String) {
        viewModelScope.launch {
            val result = loginRepo.getCode(phone,modular)
            when (result) {
                is NetResult.Success -> codeResult.postValue(SUCCESS)
                is NetResult.Error -> codeResult.postValue(result.exception.msg)
            }
        }
    }

    /**
     * The error message is dropped here, so observers only learn true or false.
     */
    fun forgetPassword(phone: String, password: String, code: String) {
        viewModelScope.launch {
            when (loginRepo.forgetPassword(phone, password, code)) {
                is NetResult.Success -> forgetPassWordLiveData.postValue(true)
                is NetResult.Error -> forgetPassWordLiveData.postValue(false)
            }
        }
    }

    /**
     * Rejects an empty phone or code with a toast before any request is made. Like forgetPassword,
     * it reports only a Boolean.
     */
    fun updatePhone(phone: String, code: String) {
        if (phone.isEmpty()) {
            ToastUtils.showShort("手机号不能为空.")
            return
        }
        if (code.isEmpty()) {
            ToastUtils.showShort("验证码不能为空 ")
            return
        }
        viewModelScope.launch {
            when (loginRepo.updatePhone(phone, code)) {
                is NetResult.Success -> updatePhoneLiveData.postValue(true)
                is NetResult.Error -> updatePhoneLiveData.postValue(false)
            }
        }
    }

}
