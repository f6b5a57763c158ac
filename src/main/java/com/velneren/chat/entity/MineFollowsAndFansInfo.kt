/*
 * Mutable user record whose fields start as zero or empty strings until callers assign them.
 */
package com.velneren.chat.entity

class MineFollowsAndFansInfo {
    var attention: Int = 0
    var sex: Int = 0
    var user_id: Int = 0
    var head: String = ""
    var username: String = ""
}
