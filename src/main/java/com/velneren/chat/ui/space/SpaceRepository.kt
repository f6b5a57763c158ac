/*
 * Wraps the app's space feed, upload and comment requests. Each suspend method gets a token from
 * UserManager, calls one ApiService endpoint inside callRequest, and passes the response to
 * handleResponse, so callers receive a NetResult. The video feeds use a fixed page size of 10, and
 * comments use 21. uploadCover and uploadVideo build multipart bodies from local file paths and
 * return UploadVideoInfo, while spaceAdd takes video and cover path strings along with the text
 * and dimensions. The only shared state is the ApiService, which is created once in the
 * constructor.
 */
package com.velneren.chat.ui.space

import com.blankj.utilcode.util.EncodeUtils
import com.mivivex.login.UserManager
import com.velneren.chat.entity.QoneCommentInfo
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.entity.UploadVideoInfo
import com.velneren.chat.http.ApiService
import com.win.lib_net.interfaces.UploadCallbacks
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.ProgressRequestBody
import com.win.lib_net.net.RetrofitClient
import java.io.File
import java.util.HashMap
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SpaceRepository(client: RetrofitClient) : BaseRepository() {
    /**
     * Built once from the injected client, so every request in this repository uses that client's
     * configuration.
     */
    private var apiService: ApiService =
        client.create(ApiService::class.java)

    /**
     * 热门
     */
    suspend fun getHotVideo(page: Int): NetResult<List<SpaceVideoInfo>> {

        return callRequest {
            // The feed, praise and follow methods read the token through getLoginInfo()!!, so they
            // throw a NullPointerException inside the callRequest block when no login info is
            // stored. The upload and comment methods below use getToken() instead.
            val token = UserManager.getLoginInfo()!!.token
            // Only the page number varies between calls, and the page size stays at 10.
            val model = apiService.getHotVideo(token, page, 10)

            handleResponse(model)
        }
    }

    /**
     * 点击刷新
     */
    suspend fun loadHotReload(page: Int): NetResult<List<SpaceVideoInfo>> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            // Sends the same token, page and size arguments as getHotVideo, but to the reload
            // endpoint.
            val model = apiService.getHotReload(token, page, 10)

            handleResponse(model)
        }
    }

    /**
     * 关注
     */
    suspend fun getFollowVideo(page: Int): NetResult<List<SpaceVideoInfo>> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            val model = apiService.getFollowVideo(token, page, 10)

            handleResponse(model)
        }
    }

    /**
     * 亲密
     */
    suspend fun getFamiliarVideo(page: Int): NetResult<List<SpaceVideoInfo>> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            val model = apiService.getFamiliarVideo(token, page, 10)

            handleResponse(model)
        }
    }

    /**
     * 发布或点赞的视频
     */
    suspend fun publicOrPraiseVideoList(
        circleId: Int,
        userId: Int,
        type: Int,
        page: Int
    ): NetResult<List<SpaceVideoInfo>> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            // circleId, userId and type are passed through unchanged, and the repository does not
            // validate them.
            val model = apiService.publicOrPraiseVideoList(token, circleId, userId, type, page, 10)

            handleResponse(model)
        }
    }

    /**
     *点赞
     */
    suspend fun praiseVideo(circleId: Int): NetResult<*> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            val model = apiService.praiseVideo(token, circleId)

            handleResponse(model)
        }
    }

    /**
     *关注
     */
    suspend fun followUser(userId: Int): NetResult<*> {

        return callRequest {
            val token = UserManager.getLoginInfo()!!.token
            val model = apiService.followUser(token, userId)

            handleResponse(model)
        }
    }

    suspend fun uploadCover(cover: String): NetResult<UploadVideoInfo> {

        return callRequest {

            val imgFile = File(cover)
            // The file at cover becomes the part body as it is, with no check here that it exists
            // or is non-empty.
            val requestFile = RequestBody.create(
                "multipart/form-data".toMediaTypeOrNull(), imgFile
            )
            // The file name is URL-encoded as UTF-8 before it goes into the part header, so
            // non-ASCII names are sent in encoded form. The form field name is "img".
            val body = MultipartBody.Part.createFormData(
                "img", EncodeUtils.urlEncode(imgFile.name, "utf-8"), requestFile
            )
            val token = UserManager.getToken()
            val model = apiService.uploadVideoCover(token, body)

            handleResponse(model)
        }
    }

    suspend fun uploadVideo(
        videoPath: String,
        time: String,
        uploadCallbacks: UploadCallbacks
    ): NetResult<UploadVideoInfo> {

        return callRequest {
            val file = File(videoPath)
            // Upload progress for the file is reported to uploadCallbacks through
            // ProgressRequestBody as the body is written.
            val requestBody = ProgressRequestBody(
                file, "video/*", 1024, uploadCallbacks
            )
            // The text fields are gathered in this map and copied into the form below. The !! on
            // params[key] cannot fail, because each key comes from the same map.
            val params: HashMap<String, String> = HashMap()
            params["time"] = time
            val builder: MultipartBody.Builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            // Unlike uploadCover, this method adds the video file name without URL encoding.
            builder.addFormDataPart("video", file.name, requestBody)
            for (key in params.keys) {
                builder.addFormDataPart(key, params[key]!!)
            }

            val mulBody = builder.build()
            val token = UserManager.getToken()
            val model = apiService.uploadVideo(token, mulBody)

            handleResponse(model)
        }
    }

    suspend fun spaceAdd(
        videoPath: String,
        coverPath: String,
        content: String,
        width: Int,
        height: Int
    ): NetResult<SpaceVideoInfo> {

        return callRequest {
            val token = UserManager.getToken()
            // The same fixed topic string is sent as the fifth argument for every post.
            val model = apiService.spaceAVideoPublish(
                token,
                videoPath,
                coverPath,
                content,
                "话题",
                width,
                height
            )

            handleResponse(model)
        }
    }

    suspend fun queryCommit(circle_id: Int, page: Int): NetResult<List<QoneCommentInfo>> {

        return callRequest {

            val token = UserManager.getToken()
            // Requests comments in pages of 21, not the 10 used by the video feeds.
            val model = apiService.queryComment(token, circle_id, page, 21)

            handleResponse(model)

        }
    }

    suspend fun commit(map: Map<String, Any>): NetResult<*> {

        return callRequest {

            val token = UserManager.getToken()
            // The map is forwarded unchanged, so the caller chooses its keys and values.
            val model = apiService.comment(token, map)

            handleResponse(model)

        }
    }

    suspend fun deleteSpace(circleId:Int): NetResult<*> {

        return callRequest {

            val token = UserManager.getToken()
            val model = apiService.deleteSpace(token, circleId)

            handleResponse(model)

        }
    }
}
