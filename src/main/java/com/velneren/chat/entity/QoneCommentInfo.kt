package com.velneren.chat.entity

/**
 * A comment on a post, from circle/commentList.
 */
class QoneCommentInfo {
    var username: String = ""
    var head: String = ""
    var comment: String = ""
    var create_time: String = ""
}
