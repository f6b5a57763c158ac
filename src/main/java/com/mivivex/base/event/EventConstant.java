/*
 * Defines int codes that event senders and receivers compare to tell events apart. The codes are
 * grouped by their leading hex digit, such as 0x1000 for group and contact events and 0x3000 for
 * the "my" page, and every value is distinct, so a new code must not reuse an existing one.
 */
package com.mivivex.base.event;

public class EventConstant {

    /**
     * 创建群聊成功
     */
    public static final int MAKE_GROUP_SUCCESS = 0x1001;
    public static final int EXIT_GROUP = 0x1002;//退群
    public static final int REFRESH_FRIEND_LIST = 0x1003;//刷新朋友列表
    public static final int CONVERSATION_TOP = 0x1004;//会话置顶
    public static final int MEMBER_TO_GROUP = 0x1005;//成员邀请进群通知

    //我的页面 0x3000
    public static final int FOLLOW_PRAISE_SPACE = 0x3001;//点赞收藏空间刷新
    public static final int EDIT_MY_CONFIG = 0x3002;//编辑我的配置
    public static final int EDIT_INFO_SUCCESS = 0x3003;//编辑头像成功


    //权限
    public static final int CLICK_PERMISSION = 0x4001;


    //空间  0x2000
    public static final int SPACE_SEL_TAB = 0x2001;//主页空间选项卡
    public static final int SPACE_REFRESH_SUCCESS = 0x2002;//空间刷新成功
    public static final int SPACE_REFRESH_HOT_SUCCESS = 0x2003;//空间最热刷新成功
    public static final int SPACE_COMMIT = 0x2004;//空间提交
    public static final int SPACE_PUBLISH = 0x5001;


    public static final int LOGIN_SUCCESS = 0x6001;//登录成功

    public static final int RESUME_CAMERA = 0x6002;//重新打开相机


}
