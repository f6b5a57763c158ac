package com.velneren.chat.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One chat row. History rows name the sender in send_id (0 is a system row); socket pushes name it
 * in user_id and carry date instead of create_time. layoutType is set on the client and is also
 * the row's view type.
 */
class ChatWordInfo : MultiItemEntity {
    var send_id: Int = 0
    var user_id: Int = 0
    var type: Int = 0//1文字 2语音 3名片
    var layoutType: Int = 0//0系统 1自己文字 2自己语音 3对方文字 4对方语音 5对方名片 6自己名片
    var card_id: Int = 0
    var create_time: String = ""
    var date: String = ""
    var room_id: Int = 0
    var chat_id: Int = 0
    var gid: Int = 0
    var content: String = ""//文字，或语音地址
    var head: String = ""
    var username: String = ""

    override fun getItemType(): Int = layoutType
}
