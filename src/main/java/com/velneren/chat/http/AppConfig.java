/*
 * Server addresses for the chat app, as string constants. Most are REST endpoints built by
 * appending a path to one of two API prefixes; the rest are a web root for H5 pages with the pages
 * under it, and a socket address. Every field is a compile-time constant, so its value is copied
 * into each class that reads it. A change here reaches those classes only after they are
 * recompiled.
 */
package com.velneren.chat.http;

public class AppConfig {

    /**
     * mainUrl and baseService hold the same text, so both endpoint groups below reach one server.
     * Each group is built on its own prefix, so either group can be moved to another host by
     * changing only that field.
     */
    public static final String mainUrl = "https://chat-server.example/api/";
    public static final String baseService = "https://chat-server.example/api/";

    /**
     * Uses the http scheme and an explicit port, unlike the API prefixes above.
     */
    public static final String SOCKET = "http://chat-server.example:9511";//socket地址

    /**
     * The two agreement pages are built on the API prefix, not on WEB_URL, even though they are
     * pages.
     */
    public static final String USER_PROTOCOL = mainUrl + "/handle/agreement"; //用户协议
    public static final String USER_PRIVATE_PROTOCOL = mainUrl + "/handle/privacy"; //用户隐私协议
    /**
     * Root for the H5 pages: an http address given as a bare IP with port 8082. It ends in a
     * slash, so the page paths below are appended without one.
     */
    public static final String WEB_URL = "http://203.0.113.10:8082/"; //跳转H5域名
    /**
     * Both H5 pages resolve against WEB_URL; for example MAIN_XIANZHI becomes the root followed by
     * pages/product/xianzhi-productDetail.html.
     */
    public static final String MAIN_XIANZHI = WEB_URL + "pages/product/xianzhi-productDetail.html"; //闲置商品详情
    public static final String STORE_DETAIL = WEB_URL + "pages/near/nearShop-detail.html"; //店铺详情
    /**
     * Feed endpoints under circle/ on mainUrl cover listing, refreshing, liking, posting,
     * commenting, sharing and following.
     */
    public static final String HOT_QONE = mainUrl + "circle/index"; //热门朋友圈数据
    public static final String HOT_QONE_RELOAD = mainUrl + "circle/circleReload"; //热门朋友圈刷新
    public static final String ATTENTION_QONE = mainUrl + "circle/attentionCircle"; //关注人朋友圈数据
    public static final String QONE_PRAISE = mainUrl + "circle/praise"; //朋友圈点赞
    public static final String QONE_ADD = mainUrl + "circle/add"; //朋友圈发布
    public static final String QONE_COMMENT = mainUrl + "circle/comment"; //朋友圈评论
    public static final String QONE_SHARE = mainUrl + "circle/share"; //朋友圈分享
    public static final String ATTENTION_LIST = mainUrl + "circle/attentionList"; //朋友圈关注列表
    /**
     * Endpoints under circle_other/ sit beside circle/ on the same prefix. QONE_USER_FOLLOW and
     * ATTENTION_LIST both end in attentionList but in different directories, so they are different
     * endpoints.
     */
    public static final String QONE_DEL = mainUrl + "circle_other/del"; //朋友圈删除
    public static final String QONE_CIRCLE = mainUrl + "circle_other/circle"; //朋友圈
    public static final String QONE_CIRCLEDATA = mainUrl + "circle_other/circleData"; //朋友圈详情
    public static final String QONE_COMMENT_LIST = mainUrl + "circle/commentList"; //朋友圈评论列表
    public static final String QONE_REPLAY = mainUrl + "circle/replyComment";  //回复评论
    public static final String QONE_REPLYLIST = mainUrl + "circle/getReplyList";  //回复评论列表
    public static final String ACQUAINTANCE_QONE = mainUrl + "circle/acquaintance"; //朋友圈好友关注列表
    public static final String ATTENTION_CANCEL_QONE = mainUrl + "circle/attention"; //朋友圈取消关注
    public static final String QONE_UPLOAD_FILE = mainUrl + "circle/uploadRadio"; //朋友圈上传文件
    public static final String QONE_DETAILS = mainUrl + "circle_other/details"; //朋友圈详情
    public static final String QONE_PRAISELIST = mainUrl + "circle_other/praiseList"; //获取点赞列表
    public static final String QONE_USER_FANS = mainUrl + "circle_other/fansList"; //朋友圈粉丝列表
    public static final String QONE_USER_FOLLOW = mainUrl + "circle_other/attentionList"; //朋友圈关注列表

    /**
     * From here on every constant is built on baseService: login and verification codes, friends,
     * groups, chat history, calls, uploads and profile settings.
     */
    public static final String SEND_SMS = baseService + "login/getVerifyCode";//发送验证码
    public static final String LOGIN = baseService + "login/index";//登录
    public static final String WEIXIN_LOGIN = baseService + "login/weixinAppLogin";//微信登录
    public static final String REGISTER = baseService + "login/register";//注册
    public static final String FORGET_PASSWORD = baseService + "login/forgetPwd";//忘记密码
    public static final String QINIU_TOKEN = baseService + "index/getqiniutoken";//获取七牛token
    public static final String FRIEND_LIST = baseService + "friend/friendList";//获取好友列表
    public static final String FRIEND_SEARCH = baseService + "friend/search";//搜索朋友
    public static final String FRIEND_REQUEST = baseService + "friend/seeRequest";//查看好友请求
    public static final String FRIEND_RECOMMAND = baseService + "friend/recommend";//好友推荐
    public static final String FRIEND_CHOICE = baseService + "friend/choice";//随机好友
    public static final String GROUP_CREATE = baseService + "group/create";//创建群聊
    public static final String CHAT_PRIVATE_RECORD = baseService + "chat/privateRecord";//单聊聊天记录
    public static final String CHAT_GROUP_RECORD = baseService + "chat/groupRecord";//群聊聊天记录
    public static final String SEND_FRIEND_REQUEST = baseService + "friend/sendRequest";//发送好友申请
    public static final String FRIEND_HANDLE = baseService + "friend/handle";//处理好友申请
    public static final String MY_CONTACT_LOCAL = baseService + "friend/mailList";//读取我的通讯录
    public static final String UPLOAD_CONTACT_LOCAL = baseService + "friend/uploadMail";//上传我的通讯录
    public static final String GROUP_MEMBER = baseService + "group/seeMember";//查看群成员
    /**
     * Calls use separate endpoints for starting, getting a room number, accepting, refusing and
     * ending. Group calls are closed through group/groupClose instead of friend/closeVideo.
     */
    public static final String SEND_VIDEO_REQUEST = baseService + "friend/sendVideo";//发起通话
    public static final String SEND_VIDEO_ROOM_ID_REQUEST = baseService + "friend/sendRoom";//获取房间号
    public static final String SEND_RECEIVE_REQUEST = baseService + "friend/receiveVideo";//接收通话
    public static final String SEND_CLOSE_REQUEST = baseService + "friend/closeVideo";//关闭通话
    public static final String SEND_CLOSE_GROUP_REQUEST = baseService + "group/groupClose";//关闭群通话
    public static final String SEND_REFUSE_REQUEST = baseService + "friend/refuseVideo";//拒绝通话
    public static final String UPLOAD_AUDIO = baseService + "other/uploadAudio";//上传语音文件
    public static final String UPLOAD_HEAD = baseService + "other/uploadImg";//上传头像
    public static final String FRIEND_DEL = baseService + "friend/del";//删除好友
    public static final String FRIEND_REMARK = baseService + "friend/remark";//好友备注和朋友圈权限
    public static final String EXIT_GROUP = baseService + "group/out";//退出群聊
    public static final String COMPLAINT = baseService + "other/complaintAdd";//投诉
    public static final String MESSAGE = baseService + "other/getNotice";//消息中心
    public static final String FRIEND_INFO = baseService + "friend/friendData";//获取好友信息
    public static final String MAKE_VIDEO = baseService + "friend/setCode";//获取好友二维码
    public static final String MY_CONFIG = baseService + "my/myConf";//我的配置
    public static final String PERSONAL_DATA = baseService + "my/card";//个人资料
    public static final String EDIT_PERSONAL_DATA = baseService + "my/editUser";//修改个人资料
    public static final String EXIT_LOGIN = baseService + "/other/delToken";//退出登录
    public static final String EXIT_ROOM = baseService + "chat/outRoom";//退出房间
    public static final String EXIT_GROUP_ROOM = baseService + "chat/outGroup";//退出群房间
    public static final String GROUP_TOP = baseService + "group/top";//置顶群聊
    public static final String CHAT_TOP = baseService + "chat/top";//置顶单聊
    public static final String UPDATE_PHONE = baseService + "my/editMobile";//修改手机号
    /**
     * The only path here with three segments, under staff/diligence.
     */
    public static final String ATTANCE_TRAJECTORY = baseService + "staff/diligence/trajectory";//查看打卡轨迹
    public static final String ROOM_STATUS = baseService + "my/getRoomStatus";//获取房间状态
    public static final String BIND_MOBILE = baseService + "/band";//绑定手机号

}
