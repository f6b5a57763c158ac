/*
 * Wraps the login-related endpoints of ApiService, built from the given RetrofitClient, as suspend
 * calls that each return a NetResult. Every method passes its arguments to the matching ApiService
 * call and routes the response through handleResponse inside callRequest, both inherited from
 * BaseRepository.
 */
package com.mivivex.login.ui

import com.mivivex.base.model.LoginInfo
import com.mivivex.login.UserManager
import com.mivivex.login.api.ApiService
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient

class LoginRepository(client: RetrofitClient) : BaseRepository() {
    /**
     * Created once per repository, so every call reuses the same service instance.
     */
    private var apiService: ApiService = client.create(ApiService::class.java)

    suspend fun login(
        phone: String,
        type: String,
        password: String,
        code: String,
        device_token: String
    ): NetResult<LoginInfo> {
        return callRequest {
            handleResponse(apiService.login(phone, type, password, code, device_token))
        }
    }

    suspend fun register(phone: String, password: String, code: String): NetResult<Any> {
        return callRequest {
            handleResponse(apiService.register(phone, password, code))
        }
    }

    suspend fun getCode(phone: String, modular: String): NetResult<Any?> {
        return callRequest {
            handleResponse(apiService.getCode(phone, modular))
        }
    }

    suspend fun forgetPassword(phone: String, password: String, code: String): NetResult<Any?> {
        return callRequest {
            handleResponse(apiService.forgetPassword(phone, password, code))
        }
    }

    suspend fun updatePhone(phone: String, code: String): NetResult<Any?> {
        return callRequest {
            // Only this call adds a token, read from UserManager each time the request runs, so a
            // changed token is used on the next call.
            handleResponse(apiService.updatePhone(phone, code, UserManager.getToken()))
        }
    }
}
