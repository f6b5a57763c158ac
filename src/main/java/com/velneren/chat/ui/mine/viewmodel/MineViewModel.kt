/*
 * Forwards each profile-area screen request to the repository and publishes the outcome through
 * LiveData. Every method launches one coroutine on viewModelScope, awaits a single repository call
 * and writes the result to a LiveData, so observers must already be attached to see it. Most
 * methods publish only on success and drop errors without a signal. requestFriend and chatTop
 * publish the whole NetResult, makeSession shows a toast on error, and complaintAdd returns a new
 * LiveData on each call.
 */
package com.velneren.chat.ui.mine.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseViewModel
import com.velneren.chat.entity.MessageEntity
import com.velneren.chat.entity.MineFollowsAndFansInfo
import com.velneren.chat.entity.MinePublicPraiseList
import com.velneren.chat.entity.UserCardInfo
import com.velneren.chat.ui.mine.MineRepository
import com.win.lib_net.model.NetResult

import kotlinx.coroutines.launch

class MineViewModel(private val repository: MineRepository) : BaseViewModel() {
    /**
     * Holds the room id taken from a successful makeSession response.
     */
    val sessionLivaData = MutableLiveData<Int>()
    val isAttention = MutableLiveData<Boolean>()
    val userCardInfo = MutableLiveData<UserCardInfo>()
    val mineFollowOrFanList = MutableLiveData<List<MineFollowsAndFansInfo>>()
    val publicOrPraiseList = MutableLiveData<List<MinePublicPraiseList>>()
    /**
     * Gets the full NetResult, success or error, so the observer can branch on the outcome itself.
     */
    val requestLiveData = MutableLiveData<NetResult<*>>()
    val chatTopLiveData = MutableLiveData<NetResult<*>>()
    val saveInfoLiveData = MutableLiveData<Boolean>()
    val messageLiveData = MutableLiveData<List<MessageEntity>>()
    fun getUserCardInfo(userId:Int) {
        viewModelScope.launch {
            val resultEntity =   repository.getUserCardInfo(userId)
            if (resultEntity is NetResult.Success) {
                userCardInfo.value = resultEntity.data
            }
        }
    }

    fun makeSession(userId: Int) {
        viewModelScope.launch {
            // Only the Success and Error cases are handled; the error case shows the server
            // message as a toast and leaves sessionLivaData unchanged.
            when(val result = repository.makeSession(userId)) {
                is NetResult.Success -> {
                    sessionLivaData.value = result.data.room_id
                }
                is NetResult.Error -> {
                    ToastUtils.showShort(result.exception.msg)
                }
            }
        }
    }

    fun getPublicOrPraiseList(userId: Int, page :Int,type : Int) {
        viewModelScope.launch {
            // Page and type pass through unchanged; each success replaces the list rather than
            // appending, so any accumulation across pages is up to the observer.
            val result = repository.publicOrPraiseList(userId, page,type)
            if (result is NetResult.Success)
              publicOrPraiseList.value = result.data
        }
    }

    fun getMineFollowsOrFans(userId: Int, page :Int,type : Int) {
        viewModelScope.launch {
            val result = repository.mineFollowsOrFans(userId, page,type)
            if (result is NetResult.Success)
                mineFollowOrFanList.value = result.data
        }
    }

    fun attentionUser(userId: Int){
        viewModelScope.launch {
           val result =  repository.attentionUser(userId)
            if (result is NetResult.Success)
                // Only ever set to true; a failed call leaves the previous value, so nothing here
                // reports that the follow did not happen.
                isAttention.value = true
        }
    }
    fun requestFriend(userId: Int) {
        viewModelScope.launch {
          val result =   repository.requestFriend(userId)
            requestLiveData.value = result
        }
    }

    fun chatTop(userId: Int) {
        viewModelScope.launch {
            val result =   repository.chatTop(userId)
            chatTopLiveData.value = result
        }
    }

    fun getNoticeMessage(userId: Int, page: Int) {
          viewModelScope.launch {
              val result =   repository.getNoticeMessage(userId,page)
              if (result is NetResult.Success) {
                  messageLiveData.value = result.data
              }
          }
    }

    fun complaintAdd(title :String, content : String): MutableLiveData<String> {
        // A new LiveData is created on each call, so the caller must observe the returned
        // instance; it receives the server message only on success.
        val stringLiveData = MutableLiveData<String>()
        viewModelScope.launch {
           val result = repository.complaintAdd(title,content)
            if (result is NetResult.Success)
               stringLiveData.value = result.msg
        }

        return stringLiveData
    }

    fun saveInfo(headPath: String, username: String, sex: String) {
        val map = HashMap<String,String>(7)
        map["head"] = headPath
        map["username"] = username
        map["sex"] = sex
        // The map is built before launch, so the coroutine uses the values passed in at call time.
        viewModelScope.launch {
            val result  = repository.saveUserInfo(map)
            if (result is NetResult.Success)
                saveInfoLiveData.value = true
        }
    }
}
