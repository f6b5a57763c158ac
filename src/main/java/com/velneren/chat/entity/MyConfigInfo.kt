package com.velneren.chat.entity

/**
 * Each flag uses 1 for yes and 2 for no, so 0 means never set.
 */
class MyConfigInfo {
    var forward_card: Int = 0//卡片订阅（可以转发卡片）：1是；2否
    var id: Int = 0//id = 0未设置，-1设置否
    var praise: Int = 0//被关注通知：1是；2否
    var recommend: Int = 0//推荐：1是；2否
    var release: Int = 0//每日自动发布卡片：1是；2否
    var search: Int = 0//被查看来源接口订阅：1是；2否
    var temporary_chat: Int = 0//陌生人订阅（允许陌生人留言）：1是；2否
}
