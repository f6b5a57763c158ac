/*
 * Immutable value that holds a call notice's type, id, room id and a nullable room description.
 */
package com.velneren.chat.entity

data class CallNoticeInfo(
    val type: Int,
    val id: Int,
    val room_id: Int,
    val room_desc: String?
)
