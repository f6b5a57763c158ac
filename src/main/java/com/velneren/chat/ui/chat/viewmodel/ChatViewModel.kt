/*
 * Runs chat, group and friend requests through the repository and publishes their results in
 * LiveData fields that the UI observes. Each action method starts a coroutine, waits for one
 * suspend call on the repository, then sets a LiveData value or shows a toast with the error
 * message. The friend list loads by itself once it is first observed. The pin actions give no
 * result of their own; on success they ask the home screen to refresh through
 * HomeFragment.instance.refreshData.
 */
package com.velneren.chat.ui.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseViewModel
import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.entity.UploadVideoInfo
import com.velneren.chat.ui.chat.ChatRepository
import com.velneren.chat.ui.home.HomeFragment
import com.win.lib_net.model.NetResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(private val repository: ChatRepository) : BaseViewModel() {
    /**
     * Set to true when exitGroup succeeds and false when it fails; any other result leaves it
     * unchanged.
     */
    val exitGroupLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val createGroupLiveData: MutableLiveData<NetResult<*>> = MutableLiveData()


    //  用户的好友列表
    val friendListLivaData: LiveData<NetResult<List<FriendInfo>>> = liveData {
        emit(repository.queryFriendList())
    }

    val chatRecordLiveData: MutableLiveData<NetResult<MutableList<ChatWordInfo>>> = MutableLiveData()

    /**
     * A type of 1 means a one-to-one chat keyed by friend_id and room_type; any other type means a
     * group keyed by group_id. For example, type 1, id 7, page 2 and roomType 0 send {friend_id=7,
     * room_type=0, page=2, limit=15} to queryChatRecord.
     */
    fun queryChatRecord(
            friend_group_id: Int,
            page: Int,
            type: Int,
            roomType: Int
    ) {
        val map = HashMap<String, Int>(1)
        if (type == 1) {
            map["friend_id"] = friend_group_id
            map["room_type"] = roomType
        } else {
            map["group_id"] = friend_group_id
        }
        map["page"] = page
        map["limit"] = 15
        // The request runs on the IO dispatcher, and the value is set on Main because
        // LiveData.value may only be assigned from the main thread.
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                if (type == 1) {
                    repository.queryChatRecord(map)
                } else {
                    repository.queryGroupChatRecord(map)
                }
            }
            withContext(Dispatchers.Main) {
                chatRecordLiveData.value = result
            }
        }
    }

    /**
     * The raw NetResult is published, so observers must handle both success and error.
     */
    fun createGroup(map: Map<String, String>) {
        viewModelScope.launch {
            val result = repository.createGroup(map)
            createGroupLiveData.value = result
        }
    }

    val groupMemberLiveData: MutableLiveData<NetResult<MutableList<FriendInfo>>> = MutableLiveData()

    fun queryGroupMember(map: Map<String, Int>) {
        viewModelScope.launch {
            val result = repository.queryGroupMember(map)
            groupMemberLiveData.value = result
        }
    }

    /**
     * Launched in GlobalScope, so the call continues after the ViewModel is cleared; its result is
     * ignored.
     */
    fun exitRoom(id: Int, type: Int) {
        GlobalScope.launch {
            repository.exitRoom(id, type)
        }
    }

    fun exitGroup(group_id: Int) {
        viewModelScope.launch {
            val result = repository.exitGroup(group_id)
            if (result is NetResult.Success) {
                exitGroupLiveData.value = true
            } else if (result is NetResult.Error) {
                exitGroupLiveData.value = false
            }
        }
    }

    /**
     * Failures are ignored and nothing is published.
     */
    fun groupTop(group_id: Int) {
        viewModelScope.launch {
            val result = repository.groupTop(group_id)
            if (result is NetResult.Success) {
                HomeFragment.instance.refreshData.value = true
            }
        }
    }

    /**
     * Same flow as groupTop, but it calls chatTop with a friend id.
     */
    fun friendTop(friend_id: Int) {
        viewModelScope.launch {
            val result = repository.chatTop(friend_id)
            if (result is NetResult.Success) {
                HomeFragment.instance.refreshData.value = true
            }
        }

    }


    /**
     * Created on first access, not when the ViewModel is built.
     */
    val uploadAudioLiveData: MutableLiveData<UploadVideoInfo> by lazy {
        MutableLiveData<UploadVideoInfo>()
    }

    fun uploadAudio(path: String) {
        viewModelScope.launch {
            val result = repository.uploadAudio(path)
            if (result is NetResult.Success) {
                uploadAudioLiveData.value = result.data
            } else if (result is NetResult.Error) {
                ToastUtils.showShort(result.exception.msg)
            }
        }
    }


    /**
     * 群组内添加成员
     */
    val groupInviteMemberLiveData: MutableLiveData<String> = MutableLiveData()

    /**
     * Observers get SUCCESS on success, or the server's error message otherwise.
     */
    fun groupInviteMember(map: Map<String, Any>) {
        viewModelScope.launch {
            val result = repository.groupInviteMember(map)
            if (result is NetResult.Success) {
                groupInviteMemberLiveData.value = SUCCESS
            } else if (result is NetResult.Error) {
                groupInviteMemberLiveData.value = result.exception.msg
            }
        }
    }

    /**
     *获取群内所有不是群成员的好友集合
     */
    val groupNotMemberLiveData: MutableLiveData<MutableList<FriendInfo>> by lazy {
        MutableLiveData<MutableList<FriendInfo>>()
    }

    /**
     * Only the data from a success is published; an error shows a toast instead.
     */
    fun groupNotMemberList(groupId: Int) {
        viewModelScope.launch {
            val result = repository.groupNotMemberList(groupId)
            if (result is NetResult.Success) {
                groupNotMemberLiveData.value = result.data
            } else if (result is NetResult.Error) {
                ToastUtils.showShort(result.exception.msg)
            }
        }
    }

    companion object {
        /**
         * A fixed value that lets observers of groupInviteMemberLiveData tell success apart from
         * error text.
         */
        const val SUCCESS = "success"
    }

}
