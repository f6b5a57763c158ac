/*
 * Wraps the shared ApiService for profile, social, video-list, notice and complaint requests, each
 * run as a suspend function through callRequest from BaseRepository. Every method reads the login
 * token from UserManager, passes it with its own arguments to one ApiService call, and gives the
 * result to handleResponse. The only shared state is the ApiService built once from the supplied
 * RetrofitClient.
 */
package com.velneren.chat.ui.mine

import com.mivivex.login.UserManager
import com.velneren.chat.http.ApiService
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient

class MineRepository(client: RetrofitClient): BaseRepository() {
    private val apiService = client.create(ApiService::class.java)

    suspend fun getUserCardInfo(userId: Int) = callRequest {
        // Needs a stored login: if getLoginInfo() returns null, the !! throws NullPointerException
        // before any request is sent, and the same holds in every method below.
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.getUserCardInfo(token, userId)
        handleResponse(model)
    }

    suspend fun makeSession(userId: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.sendSession(token, userId)
        handleResponse(model)
    }

    suspend fun saveUserInfo(map: MutableMap<String, String>) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.editConfig(token, map)
        handleResponse(model)
    }

    suspend fun requestFriend(userId: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        // The third argument is always the string "1", so callers cannot change it.
        val model = apiService.sendFriendRequest(token, userId, "1")
        handleResponse(model)
    }

    suspend fun chatTop(userId: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.chatTop(token, userId)
        handleResponse(model)
    }

    suspend fun attentionUser(userId: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.attentionUser(token, userId)
        handleResponse(model)
    }

    suspend fun mineFollowsOrFans(userId: Int, page: Int, type: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        // type 1 selects the follow list and any other value, such as 0 or 2, the fan list; both
        // fetch 10 entries per page.
        val model = if (type == 1) {
            apiService.mineFollowList(token, userId, page, 10)
        } else {
            apiService.mineFanList(token, userId, page, 10)
        }
        handleResponse(model)
    }

    suspend fun publicOrPraiseList(userId: Int, page: Int, type: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        // Same switch as above: type 1 asks for published videos, anything else for praised ones,
        // 10 per page.
        val model = if (type == 1) {
            apiService.publicVideoList(token, userId, page, 10)
        } else {
            apiService.praiseVideoList(token, userId, page, 10)
        }
        handleResponse(model)
    }

    suspend fun getNoticeMessage(userId: Int, page: Int) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        // Notices come 15 per page, unlike the 10 used by the list methods above.
        val model = apiService.getNoticeMessage(token, userId, page, 15)
        handleResponse(model)
    }

    suspend fun complaintAdd(title: String, content: String) = callRequest {
        val token = UserManager.getLoginInfo()!!.token
        val model = apiService.complaintAdd(token, title, content)
        handleResponse(model)
    }

}
