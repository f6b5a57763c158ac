/*
 * Declares the HTTP endpoints for the chat, friend, group, video-circle and profile features as
 * suspend functions, and Retrofit generates the implementation at runtime. Every function sends
 * the session token as a "token" query parameter and posts to a path relative to the base URL set
 * where the Retrofit instance is built. Form-encoded functions put their arguments in the request
 * body, while the paging values page and limit stay in the query string. Each response is decoded
 * into BaseModel, wrapping either the listed entity type or a star type where the payload is not
 * read.
 */
package com.velneren.chat.http

import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.entity.MessageEntity
import com.velneren.chat.entity.MineFollowsAndFansInfo
import com.velneren.chat.entity.MinePublicPraiseList
import com.velneren.chat.entity.MyConfigInfo
import com.velneren.chat.entity.QoneCommentInfo
import com.velneren.chat.entity.SessionInfo
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.entity.UploadVideoInfo
import com.velneren.chat.entity.UserCardInfo
import com.win.lib_net.model.BaseModel

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface ApiService {

    /**
     * 投诉
     */
    @FormUrlEncoded
    @POST("other/complaintAdd")
    suspend fun complaintAdd(
        @Query("token") token: String?,
        @Field("title") title: String,
        @Field("content") content: String
    ): BaseModel<List<*>>

    /**
     * 上传通讯录
     */
    @FormUrlEncoded
    @POST("friend/uploadMail")
    suspend fun uploadContact(
        @Query("token") token: String?,
        @Field("arr") json: String
    ): BaseModel<List<FriendListInfo>>

    /**
     * 关注
     */
    @FormUrlEncoded
    @POST("circle/attention")
    suspend fun followUser(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int
    ): BaseModel<*>

    /**
     * 关注
     */
    @FormUrlEncoded
    @POST("circle/attention")
    suspend fun attentionUser(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int
    ): BaseModel<*>

    /**
     * 聊天置顶
     */
    @FormUrlEncoded
    @POST("chat/top")
    suspend fun chatTop(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int
    ): BaseModel<*>


    /**
     * 请求用户对话的session
     */
    @FormUrlEncoded
    @POST("friend/sendSession")
    suspend fun sendSession(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int
    ): BaseModel<SessionInfo>

    /**
     * 上传音频
     */
    @Multipart
    @POST("other/uploadAudio")
    suspend fun uploadAudio(
        @Query("token") token: String?,
        @Part file: MultipartBody.Part
    ): BaseModel<UploadVideoInfo>

    /**
     * 上传视频
     */
    @POST("circle/uploadRadio")
    suspend fun uploadVideo(
        @Query("token") token: String?,
        @Body body: RequestBody
    ): BaseModel<UploadVideoInfo>

    /**
     * 上传图片
     */
    @Multipart
    @POST("other/uploadImg")
    suspend fun uploadVideoCover(
        @Query("token") token: String?,
        @Part file: MultipartBody.Part
    ): BaseModel<UploadVideoInfo>

    /**
     * 评论
     */
    @FormUrlEncoded
    @POST("circle/comment")
    suspend fun comment(
        @Query("token") token: String?,
        @FieldMap map: Map<String, @JvmSuppressWildcards Any>?
    ): BaseModel<*>


    /**
     * 我的配置
     */
    @POST("my/myConf")
    suspend fun getConfig(
        @Query("token") token: String?
    ): BaseModel<MyConfigInfo>

    /**
     * 编辑个人信息
     */
    @FormUrlEncoded
    @POST("my/editUser")
    suspend fun editConfig(
        @Query("token") token: String?,
        @FieldMap fields: Map<String, String>?
    ): BaseModel<*>

    /**
     * 消息列表
     */
    @FormUrlEncoded
    @POST("other/getNotice")
    suspend fun getNoticeMessage(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<MessageEntity>>

    /**
     * 发布视频
     */
    @FormUrlEncoded
    @POST("circle/add")
    suspend fun spaceAVideoPublish(
        @Query("token") token: String?,
        @Field("radio") radio: String,
        @Field("cover") cover: String,
        @Field("content") content: String,
        @Field("theme") theme: String,
        @Field("width") width: Int,
        @Field("height") height: Int
    ): BaseModel<SpaceVideoInfo>

    /**
     * 首页热门
     */
    @POST("circle/index")
    suspend fun getHotVideo(
        @Query("token") token: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<SpaceVideoInfo>>

    /**
     * 首页热门 刷新
     */
    @POST("circle/circleReload")
    suspend fun getHotReload(
        @Query("token") token: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<SpaceVideoInfo>>

    /**
     * 首页关注
     */
    @POST("circle/attentionCircle")
    suspend fun getFollowVideo(
        @Query("token") token: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<SpaceVideoInfo>>

    /**
     * 首页熟人
     */
    @POST("circle/acquaintance")
    suspend fun getFamiliarVideo(
        @Query("token") token: String?,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<SpaceVideoInfo>>

    /**
     * 用户信息
     */
    @POST("my/card")
    suspend fun getUserSelfInfo(
        @Query("token") token: String?
    ): BaseModel<UserCardInfo>

    /**
     * 点赞
     */
    @FormUrlEncoded
    @POST("circle/praise")
    suspend fun praiseVideo(
        @Query("token") token: String?,
        @Field("circle_id") circle_id: Int
    ): BaseModel<*>

    /**
     * 评论列表
     */
    @FormUrlEncoded
    @POST("circle/commentList")
    suspend fun queryComment(
        @Query("token") token: String?,
        @Field("circle_id") circle_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<QoneCommentInfo>>

    /**
     * 好友列表数据
     */
    @POST("friend/choice")
    suspend fun queryFriend(
        @Query("token") token: String?
    ): BaseModel<List<FriendInfo>>

    /**
     * 好友通知（申请列表）
     */
    @POST("friend/seeRequest")
    suspend fun queryFriendRequest(
        @Query("token") token: String?
    ): BaseModel<List<FriendNewListInfo>>

    /**
     * 搜索用户
     */
    @FormUrlEncoded
    @POST("friend/search")
    suspend fun searchUser(
        @Query("token") token: String?,
        @Field("keyword") keyword: String
    ): BaseModel<List<FriendNewListInfo>>

    /**
     * 发起好友申请
     */
    @FormUrlEncoded
    @POST("friend/sendRequest")
    suspend fun sendFriendRequest(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int,
        @Field("type") type: String,
    ): BaseModel<*>


    /**
     * 同意 拒绝 （申请列表）
     */
    @FormUrlEncoded
    @POST("friend/handle")
    suspend fun handleFriendRequest(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int,
        @Field("status") status: Int
    ): BaseModel<*>

    /**
     * 好友列表
     */
    @POST("friend/friendList")
    suspend fun getFriendList(
        @Query("token") token: String?,
        @Query("page") page: Int
    ): BaseModel<List<FriendListInfo>>

    /**
     * 通讯录列表
     */
    @POST("friend/mailList")
    suspend fun getMailList(
        @Query("token") token: String?
    ): BaseModel<List<FriendListInfo>>

    /**
     * 群聊聊天记录
     */
    @FormUrlEncoded
    @POST("chat/groupRecord")
    suspend fun getGroupChatRecord(
        @Query("token") token: String?,
        @FieldMap fields: Map<String, Int>?
    ): BaseModel<MutableList<ChatWordInfo>>

    /**
     * 私聊聊天记录
     */
    @FormUrlEncoded
    @POST("chat/privateRecord")
    suspend fun getPrivateChatRecord(
        @Query("token") token: String?,
        @FieldMap fields: Map<String, Int>?
    ): BaseModel<MutableList<ChatWordInfo>>

    /**
     * 用户空间
     */
    @FormUrlEncoded
    @POST("circle_other/circleData")
    suspend fun getUserCardInfo(
        @Query("token") token: String?,
        @Field("user_id") user_id: Int
    ): BaseModel<UserCardInfo>

    /**
     * 退出登陆
     */
    @POST("other/delToken")
    suspend fun exitLogin(
        @Query("token") token: String?
    ): BaseModel<*>

    /**
     * 创建群聊
     */
    @FormUrlEncoded
    @POST("group/create")
    suspend fun createGroup(
        @Query("token") token: String?,
        @FieldMap map: Map<String, String>?
    ): BaseModel<*>

    /**
     * 邀请群成员
     */
    @FormUrlEncoded
    @POST("group/invitation")
    suspend fun groupInviteMember(
        @Query("token") token: String?,
        @FieldMap map: Map<String, @JvmSuppressWildcards Any>?
    ): BaseModel<*>

    /**
     * 不是群成员列表
     */
    @FormUrlEncoded
    @POST("group/groupFriend")
    suspend fun groupNotMemberList(
        @Query("token") token: String?,
        @Field("group_id") group_id: Int
    ): BaseModel<MutableList<FriendInfo>>

    /**
     * 查询群成员
     */
    @FormUrlEncoded
    @POST("group/seeMember")
    suspend fun queryGroupMember(
        @Query("token") token: String?,
        @FieldMap map: Map<String, Int>?
    ): BaseModel<MutableList<FriendInfo>>

    /**
     * 退出群聊
     */
    @FormUrlEncoded
    @POST("group/out")
    suspend fun exitGroup(
        @Query("token") token: String?,
        @Field("group_id") group_id: Int
    ): BaseModel<*>

    /**
     * 退出群聊房间
     */
    @FormUrlEncoded
    @POST("chat/outGroup")
    suspend fun exitGroupRoom(
        @Query("token") token: String?,
        @Field("group_id") group_id: Int
    ): BaseModel<*>

    /**
     * 退出私聊房间
     */
    @FormUrlEncoded
    @POST("chat/outRoom")
    suspend fun exitRoom(
        @Query("token") token: String?,
        @Field("friend_id") friend_id: Int
    ): BaseModel<*>

    /**
     * 群聊置顶
     */
    @FormUrlEncoded
    @POST("group/top")
    suspend fun groupTop(
        @Query("token") token: String?,
        @Field("group_id") group_id: Int
    ): BaseModel<*>

    /**
     * 关注列表
     */
    @FormUrlEncoded
    @POST("circle_other/attentionList")
    suspend fun mineFollowList(
        @Query("token") token: String?,
        @Field("user_id") user_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int

    ): BaseModel<List<MineFollowsAndFansInfo>>

    /**
     * 粉丝列表
     */
    @FormUrlEncoded
    @POST("circle_other/fansList")
    suspend fun mineFanList(
        @Query("token") token: String?,
        @Field("user_id") user_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<MineFollowsAndFansInfo>>

    /**
     * 点赞列表
     */
    @FormUrlEncoded
    @POST("circle_other/praiseList")
    suspend fun praiseVideoList(
        @Query("token") token: String?,
        @Field("user_id") user_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<MinePublicPraiseList>>


    /**
     * 公开列表
     */
    @FormUrlEncoded
    @POST("circle_other/circle")
    suspend fun publicVideoList(
        @Query("token") token: String?,
        @Field("user_id") user_id: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<MinePublicPraiseList>>

    /**
     * 公开/点赞视频列表
     */
    @FormUrlEncoded
    @POST("circle_other/details")
    suspend fun publicOrPraiseVideoList(
        @Query("token") token: String?,
        @Field("circle_id") circle_id: Int,
        @Field("user_id") user_id: Int,
        @Field("type") type: Int,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): BaseModel<List<SpaceVideoInfo>>

    /**
     * 删除动态
     */
    @FormUrlEncoded
    @POST("circle_other/del")
    suspend fun deleteSpace(
        @Query("token") token: String?,
        @Field("circle_id") circle_id: Int
    ): BaseModel<*>

}
