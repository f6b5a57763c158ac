/*
 * Holds both type codes as strings rather than integers, using the numeric values listed below.
 */
package com.velneren.chat.entity

data class RoomDescInfo(
    val roomType: String, //1通话、2局域留言
    val callType: String //1视频、2语音
)
