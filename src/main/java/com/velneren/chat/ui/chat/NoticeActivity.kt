/*
 * Handles a tap on a push notification and sends the user to the matching screen. When the push
 * library delivers the message intent, it first reconnects the chat client if someone is logged
 * in. It then reads the "body" extra as JSON and parses its "extra" object into a CallNoticeInfo.
 * The `type` field picks the screen: 1 or 3 opens MineMessageActivity, 4 opens ChatSingleActivity
 * with the call's room data, and 5 opens NewFriendActivity. The activity closes itself in every
 * case.
 */
package com.velneren.chat.ui.chat

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.JsonObject
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.chat.client.KDSepClientManager
import com.velneren.chat.R
import com.velneren.chat.entity.CallNoticeInfo
import com.velneren.chat.entity.RoomDescInfo
import com.velneren.chat.ui.home.NewFriendActivity
import com.velneren.chat.ui.mine.MineMessageActivity
import com.umeng.message.UmengNotifyClickActivity

class NoticeActivity : UmengNotifyClickActivity() {

    companion object {
        const val TAG = "NoticeActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notice)
    }

    /**
     * The login call comes before any parsing. Both `intent` and its "body" extra are forced
     * non-null, so a missing body throws before any screen opens.
     */
    public override fun onMessage(intent: Intent?) {
        super.onMessage(intent)
        if (LoginServiceImplWrap.isLogin()){
            loginServer()
        }
        val body = intent!!.getStringExtra("body")!!
        val jsonObject = GsonUtils.fromJson<JsonObject>(body, JsonObject::class.java)
        val extra = jsonObject["extra"]
        // The "extra" element is written back to a JSON string with `toString()` and then parsed
        // again into CallNoticeInfo.
        val callNoticeInfo = GsonUtils.fromJson<CallNoticeInfo>(extra.toString(), CallNoticeInfo::class.java)
        val type = callNoticeInfo.type
        when(type){
            1,3-> startActivity(Intent(this,MineMessageActivity::class.java))
            4 ->{
                val id = callNoticeInfo.id
                val roomId = callNoticeInfo.room_id
                val room_desc = callNoticeInfo.room_desc
                // Every backslash is removed, so an escaped value such as {\"roomType\":1} becomes
                // {"roomType":1} and can be parsed as RoomDescInfo. A null `room_desc` stays null.
                val roomDesc = room_desc?.replace("\\", "")

                val roomDescInfo = GsonUtils.fromJson<RoomDescInfo>(roomDesc, RoomDescInfo::class.java)
                val roomType = roomDescInfo.roomType
                val callType = roomDescInfo.callType
                Log.i(TAG, body+"roomId:"+roomId+" roomDesc:"+roomDesc+"  callType:"+callType)

                // ChatSingleActivity receives type "2", callType, the cleaned roomDesc, room_id as
                // an Int and id as a String.
                val map = Bundle()
                map.putString("type", "2")
                map.putString("callType", callType)
                map.putString("roomDesc", roomDesc)
                map.putInt("room_id", roomId)
                map.putString("id", id.toString())
                map.putString("platform", "android")
                val intent = Intent(this, ChatSingleActivity::class.java)
                intent.putExtras(map)
                startActivity(intent)
            }
            5 ->{
                val intent = Intent(this, NewFriendActivity::class.java)
                startActivity(intent)
            }
        }
        // This runs for every type, including ones that match no branch, so the screen never stays
        // open.
        finish()
    }

    /**
     * Logs the chat client in again with the stored user id. If there is no login info, Kotlin's
     * null `toString()` passes the string "null". Both listener callbacks are empty, so the result
     * of the login is ignored.
     */
    private fun loginServer() {
        val loginInfo = LoginServiceImplWrap.getLoginInfo()
        val userId = loginInfo?.user_id.toString()
        KDSepClientManager.instance.loginServer(
            userId, true,
            object : KDSepClientManager.ServerLoginAsyncCheckListener {
                override fun onSyncOrAsync(async: Boolean) {}
                override fun onAsyncAuthCheck(checkCode: Int, checkMsg: String?) {}

            })
    }
}
