/*
 * Holds shared keys, video and audio capture settings and call setup values, all in one companion
 * object.
 */
package com.mivivex.chat

class Constant {
    companion object {
        const val LOGIN_INFO = "login_info"

        const val bitrate = 200
        const val width = 640
        const val height = 480
        const val rotationDegree = 0
        const val fps = 15


        // 音频采样率
        const val sampleRate = 44100
        // 声道数(采集数据，音频播放的声道数)(1: 单声道;2: 双声道)
        const val channelCount = 2

        /**
         * CALL_TYPE, MAX_CONNECT and ROOM_DESC are var, so other code can change them at run time;
         * ROOM_DESC_CONST holds the same JSON as ROOM_DESC's starting value and cannot change.
         */
        var CALL_TYPE = "1"
        var MAX_CONNECT = 3
        var ROOM_DESC = "{\"roomType\":\"single\",\"callType\":\"1\"}"
        const val ROOM_DESC_CONST = "{\"roomType\":\"single\",\"callType\":\"1\"}"

        const val TYPE_CALL = "type_call"
        const val TYPE_CONFERENCE = "type_conference"
        const val CALL_INVITER = "call_inviter"
        const val CALL_ANSWER = "call_answer"
        const val CONFERENCE_MEMBER = "conference_member"
        const val CONFERENCE_OWNER = "conference_owner"
    }
}
