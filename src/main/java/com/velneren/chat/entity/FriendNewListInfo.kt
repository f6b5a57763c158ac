package com.velneren.chat.entity

/**
 * A user from friend/search or a received request from friend/seeRequest.
 */
class FriendNewListInfo {
    var id: Int = 0
    var username: String = ""
    var head: String = ""
    var phone: String = ""
}
