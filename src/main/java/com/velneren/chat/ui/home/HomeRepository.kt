/*
 * Wraps the chat server's friend, contact and user-search endpoints as suspend calls that return
 * NetResult values. Each method reads the login token at call time, passes it with its own
 * arguments to the matching ApiService method, and runs the request and its response handling
 * through BaseRepository's callRequest and handleResponse.
 */
package com.velneren.chat.ui.home

import com.mivivex.login.UserManager
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.http.ApiService
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient

class HomeRepository(
    client: RetrofitClient
) : BaseRepository() {
    /**
     * Built once from the client passed to the constructor and reused by every request of this
     * repository.
     */
    private var apiService: ApiService = client.create(ApiService::class.java)

    suspend fun getFriendList(
        page: Int
    ): NetResult<List<FriendListInfo>?> {
        return callRequest {
            // The token is read inside the block on every call, so the current login is used; the
            // !! throws if no login info is stored, and a null token is passed on as is.
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.getFriendList(token, page))
        }
    }

    suspend fun getMailList(): NetResult<List<FriendListInfo>?> {
        return callRequest {
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.getMailList(token))
        }
    }

    suspend fun uploadContact(json: String): NetResult<List<FriendListInfo>?> {
        return callRequest {
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.uploadContact(token, json))
        }
    }


    suspend fun searchUser(keyword: String): NetResult<List<FriendNewListInfo>> {
        return callRequest {
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.searchUser(token, keyword))
        }
    }

    suspend fun sendFriendRequest(friend_id: Int, type: String): NetResult<*> {
        return callRequest {
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.sendFriendRequest(token, friend_id, type))
        }
    }

    suspend fun handleFriendRequest(friend_id: Int, status: Int): NetResult<*> {
        return callRequest {
            val token: String? = UserManager.getLoginInfo()!!.token
            handleResponse(apiService.handleFriendRequest(token, friend_id, status))
        }
    }
}
