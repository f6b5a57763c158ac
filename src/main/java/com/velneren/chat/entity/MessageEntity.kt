package com.velneren.chat.entity

import java.io.Serializable

/**
 * A notice from other/getNotice. Serializable, since the detail screen receives it as an extra.
 */
class MessageEntity : Serializable {
    var title: String = ""
    var content: String = ""
    var create_time: String = ""
}
