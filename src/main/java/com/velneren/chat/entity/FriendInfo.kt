package com.velneren.chat.entity

/**
 * A friend or group member. isSelect is client-side only; an instance with id 0 is the
 * "add member" cell.
 */
class FriendInfo {
    var id: Int = 0
    var username: String = ""
    var head: String = ""
    var room_id: Int = 0
    var isSelect: Boolean = false
}
