/*
 * Holds app-wide constants: notification channel names and ids, preference keys, the success code
 * 200, a receiver filter string and the string type tags of chat messages. It also keeps three
 * mutable static fields (friendId, msgList, videoPlayerIJK) that any code in the process can read
 * and change.
 */
package com.velneren.chat.base;

import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields without final can be reassigned at runtime. Every reader then sees the new value, so
 * changing a message-type tag changes it for every sender and matcher.
 */
public class Constant {

    public static final String CHANEL_NAME = "消息推送";
    public static final String CHANNEL_APP_NAME = "APP";
    public static final String CHANNEL_APP_ID = "channel_app_id";
    public static final String CHANNEL_ID = "channel_id";

    //设备临时身份标识
    public static final String DEVICE_TOKEN = "device_token";

    //点击了权限请求的弹窗
    public static final String CLICK_PERMISSION = "click_permission";

    public static final int CODESUCCESS = 200;

    public static final String RECEIVER_FLITER = "com.velneren.service_callback.content";
    public static final String SOCKET_ERRCOR = "error";


    /**
     * Starts at -1 and keeps that value until some code assigns it.
     */
    public static int friendId = -1;

    //聊天数据交互规范def
    //好友申请
    public static String Friend_ADD = "send_friend";

    //好友处理
    public static String Friend_HANDLE = "hand_friend";

    //视频通话发起
    public static String VIDEO_SEND = "send_video";

    //视频通话关闭
    public static String VIDEO_END = "close_video";

    //视频拒绝
    public static String VIDEO_REFUSE = "refuse_video";

    //视频接入
    public static String VIDEO_ACCEPT = "receive_video";

    //群语聊发起
    public static String GROUP_SEND = "group_send";

    //群语聊关闭
    public static String GROUP_END = "group_close";

    //系统推送注册
    public static String SS_REGISTER = "register";

    //系统推送通知
    public static String SS_NOTICE = "admin_notice";

    //系统推送投诉反馈
    public static String COMPLAINT_REPLY = "admin_replay";

    //私聊消息
    public static String CHAT = "private_chat";

    //群聊推送消息
    public static String GROUP_CHAT= "group_chat";

    //已读个人消息
    public static String CHAT_MESSAGE_READ = "readed_chatone";

    //已读群消息
    public static String CHAT_MESSAGES_READ = "readed_chat";

    //主叫人接听
    public static String CALL_SEND_MESSAGE = "call_check";

    //账单邮件
    public static  String MAIL ="70000";

    //心跳检测
    public static  String HEART_CHECK ="heartbeat";


    public static String SEND_ROOM = "send_room";



    /**
     * Starts empty, and the same list instance is shared by the whole process.
     */
    public static List<String> msgList = new ArrayList<>();

    /**
     * Stays null until some code assigns a TextureView.
     */
    public static TextureView videoPlayerIJK;

}
