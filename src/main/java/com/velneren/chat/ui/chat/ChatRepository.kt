/*
 * Wraps the chat server's endpoints for friends, private and group chat records, group management,
 * room exit and audio upload. Each suspend method reads the current login token from UserManager,
 * makes one ApiService call with it, and passes the response through handleResponse inside
 * callRequest. The repository keeps no state of its own besides the ApiService proxy.
 */
package com.velneren.chat.ui.chat

import com.blankj.utilcode.util.EncodeUtils
import com.mivivex.login.UserManager
import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.entity.UploadVideoInfo
import com.velneren.chat.http.ApiService
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ChatRepository(client: RetrofitClient) : BaseRepository() {
    /**
     * Built once from the injected client, so every method here shares this one proxy.
     */
    private var apiService: ApiService = client.create(ApiService::class.java)

    /**
     * The !! throws a NullPointerException when there is no login info, while the ?. calls below
     * pass a null token instead.
     */
    suspend fun queryFriendList() = callRequest { handleResponse(apiService.queryFriend(UserManager.getLoginInfo()!!.token)) }

    suspend fun queryChatRecord(map: Map<String, Int>?) = callRequest { handleResponse(apiService.getPrivateChatRecord(UserManager.getLoginInfo()?.token, map)) }
    suspend fun queryGroupChatRecord(map: Map<String, Int>?) = callRequest { handleResponse(apiService.getGroupChatRecord(UserManager.getLoginInfo()?.token, map)) }
    suspend fun createGroup(map: Map<String, String>?) = callRequest { handleResponse(apiService.createGroup(UserManager.getLoginInfo()?.token, map)) }
    suspend fun groupInviteMember(map: Map<String, Any>?) = callRequest { handleResponse(apiService.groupInviteMember(UserManager.getLoginInfo()?.token, map)) }
    suspend fun groupNotMemberList(groupId: Int) = callRequest { handleResponse(apiService.groupNotMemberList(UserManager.getLoginInfo()?.token, groupId)) }
    suspend fun queryGroupMember(map: Map<String, Int>?) = callRequest { handleResponse(apiService.queryGroupMember(UserManager.getLoginInfo()?.token, map)) }
    suspend fun chatTop(userId: Int) = callRequest { handleResponse(apiService.chatTop(UserManager.getLoginInfo()!!.token, userId)) }
    suspend fun groupTop(groupId: Int) = callRequest { handleResponse(apiService.groupTop(UserManager.getLoginInfo()!!.token, groupId)) }
    suspend fun exitGroup(group_id: Int) = callRequest { handleResponse(apiService.exitGroup(UserManager.getLoginInfo()?.token, group_id)) }
    suspend fun exitRoom(id: Int, type: Int) = callRequest {
        // Type 1 leaves a private room through exitRoom; any other value, such as 2, uses
        // exitGroupRoom with the same id.
        val result =
            if (type == 1)
                apiService.exitRoom(UserManager.getLoginInfo()?.token, id)
            else
                apiService.exitGroupRoom(UserManager.getLoginInfo()?.token, id)

        handleResponse(result)
    }

    //音频上传地址
    suspend fun uploadAudio(path: String) = callRequest {
        val file = File(path)
        // The whole file on disk becomes the request body, read from the given path.
        val requestBody = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
        val body = MultipartBody.Part.createFormData(
            "file",
            EncodeUtils.urlEncode(file.name, "utf-8"),
            requestBody
        )

        // The token here comes from UserManager.getToken() rather than from the login info.
        handleResponse(apiService.uploadAudio(UserManager.getToken(), body))
    }

}
