/*
 * Builds chat commands as maps, turns them into JSON and writes them to the WebSocket client held
 * by MyApplication. Each public function adds the user's token, throwing NullPointerException when
 * UserManager has none, and an action constant naming the command for the server. When no client
 * exists, a function first asks MyApplication to bind and start its client service, and the
 * message goes out only if a client is present at that moment. The Boolean senders report whether
 * the client was open, while both read-receipt functions return nothing.
 */
package com.velneren.chat.socket

import com.blankj.utilcode.util.GsonUtils
import com.mivivex.login.UserManager
import com.velneren.chat.base.Constant
import com.velneren.chat.base.MyApplication

object SocketUtil {

    /**
     * type picks the room: 1 adds friend_id with CHAT, 2 adds gid with GROUP_CHAT, and any other
     * value sends neither an id nor an action. The map's "type" holds contentType, not this
     * parameter.
     */
    fun sendMessage(id: Int, content: String, contentType: String, type: Int, roomType: Int): Boolean {
        val map = mutableMapOf<String, Any>()
        map["content"] = content
        map["type"] = contentType
        map["room_type"] = roomType

        when (type) {
            1 //私聊
            -> {
                map["friend_id"] = id
                map["action"] = Constant.CHAT
            }
            2 //群聊
            -> {
                map["gid"] = id
                map["action"] = Constant.GROUP_CHAT
            }
        }

        map["token"] = UserManager.getToken() ?: throw NullPointerException()

        return sendMessage(map)
    }

    fun sendCardMessage(id: Int, cardId: Int, type: Int): Boolean {
        val map = mutableMapOf<String, Any>()
        map["card_id"] = cardId
        // Card messages fix content type 3 and room_type 1, and carry card_id in place of content
        // text.
        map["type"] = 3
        map["room_type"] = 1

        when (type) {
            1 //私聊
            -> {
                map["friend_id"] = id
                map["action"] = Constant.CHAT
            }
            2 //群聊
            -> {
                map["gid"] = id
                map["action"] = Constant.GROUP_CHAT
            }
        }

        map["token"] = UserManager.getToken() ?: throw NullPointerException()

        return sendMessage(map)
    }

    /**
     * Always addressed by friend_id, with no branching on room type.
     */
    fun sendCallChatMessage(roomId: Int, id: Int, roomDesc: String): Boolean {
        val map = mutableMapOf<String, Any>()
        map["room_id"] = roomId
        map["room_desc"] = roomDesc
        map["friend_id"] = id
        map["action"] = Constant.CALL_SEND_MESSAGE

        map["token"] = UserManager.getToken() ?: throw NullPointerException()

        return sendMessage(map)
    }

    /**
     * Returns true once the client reports open, sending through jWebSClientService.sendMsg. It
     * returns false when there is still no client after the bind attempt or when the socket is
     * closed, and nothing retries.
     */
    private fun sendMessage(body: Map<String, Any>): Boolean {
        var isSuccess = false
        if (MyApplication.instance?.client == null) {
            MyApplication.instance?.bindService()
            MyApplication.instance?.startJWebSClientService()
        }

        if (MyApplication.instance?.client != null) {

            if (MyApplication.instance?.client?.isOpen == null) {
                throw NullPointerException()
            }

            if (MyApplication.instance?.client?.isOpen == true) {
                isSuccess = true
                // send message
                MyApplication.instance?.jWebSClientService?.sendMsg(GsonUtils.toJson(body))
            }

        }

        return isSuccess
    }

    fun markAllMessagesAsRead(id: Int, chatType: Int){
        val map = mutableMapOf<String, Any>()
        map["id"] = id
        map["type"] = chatType

        map["token"] = UserManager.getToken() ?: throw NullPointerException()
        map["action"] = Constant.CHAT_MESSAGES_READ

        if (MyApplication.instance?.client == null) {
            MyApplication.instance?.bindService()
            MyApplication.instance?.startJWebSClientService()
        }

        if (MyApplication.instance?.client != null) {

            if (MyApplication.instance?.client?.isOpen == null) {
                throw NullPointerException()
            }

            // Writes straight to the client and gives the caller no result.
            if (MyApplication.instance?.client?.isOpen == true) {
                // send message
                MyApplication.instance?.client?.send(GsonUtils.toJson(map))
            }

        }
    }

    /**
     * Has no open check: the frame is handed to any existing client and is dropped without notice
     * when none exists.
     */
    fun markMessageAsRead(msgId: Int, type: Int){
        val token = UserManager.getToken() ?: throw NullPointerException()

        val map = mapOf(
            "id" to msgId,
            "type" to type,
            "token" to token,
            "action" to Constant.CHAT_MESSAGE_READ,
        )

        // 连接不存在时先绑定并启动服务
        if (MyApplication.instance?.client == null) {
            MyApplication.instance?.bindService()
            MyApplication.instance?.startJWebSClientService()
        }

        MyApplication.instance?.client?.send(GsonUtils.toJson(map))
    }

}
