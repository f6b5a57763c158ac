/*
 * Loads the home list and runs the friend actions behind it. Each action is a coroutine in
 * viewModelScope that calls HomeRepository and then posts LiveData or shows a toast.
 * getContactList is the hub: it merges page 1 of friends with the uploaded phone contacts into
 * contactLiveData. queryLocalContact and handleFriendRequest both call it after a successful
 * request, so the list reloads. searchUser posts the whole NetResult, so its observer handles both
 * success and error.
 */
package com.velneren.chat.ui.home

import android.provider.ContactsContract
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.mivivex.base.base.BaseViewModel
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.entity.FriendNewListInfo
import com.win.lib_net.model.NetResult
import kotlinx.coroutines.launch
import org.litepal.LitePal

class HomeViewModel(private val repository: HomeRepository) : BaseViewModel() {

    //首页列表：好友、群聊和通讯录联系人
    val contactLiveData = MutableLiveData<List<FriendListInfo>>()

    //搜索到的用户
    val usersLiveData = MutableLiveData<NetResult<List<FriendNewListInfo>>>()

    /**
     * 好友列表（第一页）加上通讯录联系人。Only a loaded friend list is posted; a failed contact
     * list leaves those rows out.
     */
    fun getContactList() {
        viewModelScope.launch {
            val result = repository.getFriendList(1)
            if (result is NetResult.Success) {
                // Copied into an ArrayList so the contacts can be appended to it; a null page
                // gives an empty list.
                val list = ArrayList(result.data.orEmpty())
                // Called only after the friend request returns, so the two requests run one after
                // the other.
                val mail = repository.getMailList()
                if (mail is NetResult.Success) {
                    list.addAll(mail.data.orEmpty())
                }
                // Setting value directly works because viewModelScope launches on the main thread.
                contactLiveData.value = list
            }
        }
    }

    /**
     * 读取手机通讯录并上传，然后重新加载首页列表
     */
    fun queryLocalContact() {
        viewModelScope.launch {
            val contacts = ArrayList<Map<String, String>>()
            // Phone.CONTENT_URI has one row per number, so a contact with two numbers gives two
            // maps. A null cursor skips the loop and uploads an empty list.
            Utils.getApp().contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ), null, null, null
            )?.use {
                while (it.moveToNext()) {
                    // The keys "name" and "phone" become the field names of each object in the
                    // uploaded JSON array.
                    contacts.add(mapOf("name" to it.getString(0), "phone" to it.getString(1)))
                }
            }
            // The uploaded contacts come back in the contact list, after the friends and groups
            if (repository.uploadContact(GsonUtils.toJson(contacts)) is NetResult.Success) {
                getContactList()
            }
        }
    }

    /**
     * 向通讯录联系人发起好友申请
     */
    fun sendFriendRequest(friendId: Int) {
        viewModelScope.launch {
            when (val result = repository.sendFriendRequest(friendId, "1")) {
                is NetResult.Success -> ToastUtils.showShort(result.msg)
                is NetResult.Error -> ToastUtils.showShort(result.exception.msg)
            }
        }
    }

    /**
     * 处理好友申请：1同意，3拒绝；成功后删除本地的申请卡片并刷新列表
     */
    fun handleFriendRequest(friendId: Int, status: Int) {
        viewModelScope.launch {
            when (val result = repository.handleFriendRequest(friendId, status)) {
                is NetResult.Success -> {
                    ToastUtils.showShort(result.msg)
                    // Runs only on success; after an error the stored row stays.
                    LitePal.deleteAll(FriendListInfo::class.java, "type = ? and idx = ?", "4", friendId.toString())
                    getContactList()
                }
                is NetResult.Error -> ToastUtils.showShort(result.exception.msg)
            }
        }
    }

    fun searchUser(keyword: String) {
        viewModelScope.launch {
            // Errors are posted too, as NetResult.Error, rather than shown as a toast here.
            usersLiveData.value = repository.searchUser(keyword)
        }
    }
}
