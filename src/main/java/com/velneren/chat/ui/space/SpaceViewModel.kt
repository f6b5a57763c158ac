/*
 * Loads space video lists and runs likes, follows, comments, deletes and publishing through
 * SpaceRepository, handing each outcome to the UI through LiveData fields. Some methods make the
 * repository call on Dispatchers.IO and switch back to Main to set values. The others call the
 * repository straight from viewModelScope and set values on its main dispatcher. The hot, familiar
 * and follow loaders all write to spaceVideoList, so whichever request finishes last decides what
 * is shown. Publishing chains a video upload, a cover upload and then the post creation.
 */
package com.velneren.chat.ui.space

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.mivivex.base.base.BaseViewModel
import com.velneren.chat.entity.QoneCommentInfo
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.entity.UploadVideoInfo
import com.win.lib_net.interfaces.UploadCallbacks
import com.win.lib_net.model.NetResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpaceViewModel(private val repository: SpaceRepository): BaseViewModel() {

    companion object {
        /**
         * Posted to followLiveData and deleteSpaceLiveData on success; on failure those fields
         * receive the error message instead, so observers compare against this value.
         */
        const val SUCCESS = "success"
    }

    /**
     * Only a NetResult.Success replaces this list; a failed request leaves the previous list in
     * place and posts nothing.
     */
    val spaceVideoList = MutableLiveData<List<SpaceVideoInfo>>()
    /**
     * Unlike spaceVideoList, this holds the whole NetResult, so observers see failures of the
     * reload as well.
     */
    val spaceHotReloadLiveData = MutableLiveData<NetResult<List<SpaceVideoInfo>>>()
    /**
     * Receives the server's msg on a successful praise only; failures post nothing here.
     */
    val praiseMessage = MutableLiveData<String>()

    val publicOrPraiseVideoList = MutableLiveData<List<SpaceVideoInfo>>()
    /**
     * Gets an empty SpaceVideoInfo() whenever uploading or creating the post fails, so observers
     * must treat a default instance as failure.
     */
    val publishSpaceVideoLiveData = MutableLiveData<SpaceVideoInfo>()
    //评论用户列表
    val commitListLivaData: MutableLiveData<NetResult<List<QoneCommentInfo>>> by lazy {
        MutableLiveData<NetResult<List<QoneCommentInfo>>>()
    }
    //评论
    val commitLivaData: MutableLiveData<NetResult<*>> by lazy {
        MutableLiveData<NetResult<*>>()
    }
    val followLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }
    //删除动态
    val deleteSpaceLiveData: MutableLiveData<String> by lazy {
        MutableLiveData<String>()
    }

    /**
     * 获取热门视频
     */
    fun getHotVideo(page: Int){
        viewModelScope.launch {
            // The repository call runs on IO, and the inner switch to Main is needed because
            // LiveData.value may only be set on the main thread.
            withContext(Dispatchers.IO){
                val result = repository.getHotVideo(page)
                withContext(Dispatchers.Main){
                    if (result is NetResult.Success) {
                        spaceVideoList.value = result.data
                    }
                }
            }
        }
    }

    /**
     * 获取热门视频
     */
    fun getHotReloadVideo(page: Int){
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val result = repository.loadHotReload(page)
                withContext(Dispatchers.Main) {
                    // Set for success and error alike, so observers receive every reload outcome.
                    spaceHotReloadLiveData.value = result
                }
            }
        }
    }

    fun getFamiliarVideo(page: Int){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                val result = repository.getFamiliarVideo(page)
                withContext(Dispatchers.Main){
                    if (result is NetResult.Success) {
                        spaceVideoList.value = result.data
                    }
                }
            }
        }
    }

    fun getFollowVideo(page: Int){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                val result = repository.getFollowVideo(page)
                withContext(Dispatchers.Main){
                    if (result is NetResult.Success) {
                        spaceVideoList.value = result.data
                    }
                }
            }
        }
    }

    fun praiseVideo(circleId: Int){
        viewModelScope.launch {
            withContext(Dispatchers.IO){
                val result = repository.praiseVideo(circleId)
                withContext(Dispatchers.Main){
                    if (result is NetResult.Success) {
                        praiseMessage.value = result.msg
                    }
                }
            }
        }
    }

    fun followUser(userId: Int) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val result = repository.followUser(userId)
                withContext(Dispatchers.Main) {
                    if (result is NetResult.Success) {
                        followLiveData.value = SUCCESS
                    } else if (result is NetResult.Error) {
                        // The error's exception message becomes the value, so anything other than
                        // SUCCESS means the follow failed.
                        followLiveData.value = result.exception.msg
                    }
                }
            }
        }
    }



    /**
     * 获取个人公开视频列表
     */
    fun getPublicOrPraiseVideoList(circleId: Int, userId: Int, type: Int, page: Int){
        viewModelScope.launch {
            // No dispatcher switch happens here: the call starts on viewModelScope's main
            // dispatcher and the value is set there directly.
            val result = repository.publicOrPraiseVideoList(circleId, userId, type, page)
            if (result is NetResult.Success) {
                publicOrPraiseVideoList.value = result.data
            }
        }
    }

    /**
     * 发布动态
     */
    fun publish(
        time: String,
        content: String,
        videoPath: String,
        videoCover: String,
        width: Int,
        height: Int,
        uploadCallbacks: UploadCallbacks
    ) {
        viewModelScope.launch {
            // The video upload reports progress through uploadCallbacks and completes before the
            // cover upload starts; the cover is uploaded even if the video upload failed.
            val result = repository.uploadVideo(videoPath, time, uploadCallbacks)
            val resultCover = repository.uploadCover(videoCover)
            if (result is NetResult.Success && resultCover is NetResult.Success){
                // Shadows the videoPath parameter with the path returned by the upload, and that
                // returned path is what gets published.
                val videoPath = (result.data as UploadVideoInfo).path
                val videoCoverPath = (resultCover.data as UploadVideoInfo).path
                publishSpace(videoPath, videoCoverPath, content, width, height)
            } else {
                // A failure of either upload is reported the same way as a failure in
                // publishSpace.
                publishSpaceVideoLiveData.value = SpaceVideoInfo()
            }
        }
    }

    /**
     * 发布动态
     */
    private suspend fun publishSpace(videoPath: String, videoCover: String, content: String, width: Int, height: Int) {
        // Runs inside publish's coroutine, so it is reached only after both uploads succeeded.
        val result = repository.spaceAdd(videoPath, videoCover, content, width, height)
        if (result is NetResult.Success){
            publishSpaceVideoLiveData.value = result.data
        }else{
            publishSpaceVideoLiveData.value = SpaceVideoInfo()
        }
    }

    /**
     * 查询评论
     */
    fun commitList(circleId: Int, page: Int) {
        viewModelScope.launch {
            // Waits 500 ms before querying, then posts the NetResult whether it succeeded or
            // failed.
            delay(500)
            var result = repository.queryCommit(circleId, page)
            commitListLivaData.value = result
        }
    }

    /**
     * 评论
     */
    fun commit(circleId: Int, comment: String) {
        // circleId and comment are passed to repository.commit as a map under the keys circle_id
        // and comment.
        var map = mapOf("circle_id" to circleId, "comment" to comment)
        viewModelScope.launch {
            var result = repository.commit(map)
            commitLivaData.value = result
        }
    }

    /**
     * 删除动态
     */
    fun deleteSpace(circleId: Int) {
        viewModelScope.launch {
            val result = repository.deleteSpace(circleId)
            if (result is NetResult.Success) {
                // Follows the same convention as followUser: SUCCESS on success, otherwise the
                // error's message.
                deleteSpaceLiveData.value = SUCCESS
            } else if (result is NetResult.Error) {
                deleteSpaceLiveData.value = result.exception.msg
            }
        }
    }
}
