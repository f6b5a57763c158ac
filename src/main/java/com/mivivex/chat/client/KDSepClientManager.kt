/*
 * Wraps one HbsCallSepClient for the app and relays its server, invitation and room events to
 * listeners that screens register. init must run first: it stores the appId, creates the client
 * and attaches the relay through setListener, and loginServer does nothing without that client.
 * loginServer starts the session and saves peerId and check mode in loginInfo, so a dropped
 * connection can log in again with the same values. Only one connect listener and one room
 * listener receive events at a time; registering another replaces the previous one.
 */
package com.mivivex.chat.client

import android.app.Application
import com.win.lib_net.net.RetrofitClient
import android.content.Context
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.aldavia.HbsCallSepClient
import com.aldavia.MixCallSdk
import com.mivivex.chat.Constant
import com.mivivex.chat.data.LoginInfo
import com.mivivex.chat.utils.LogUtils
import com.mivivex.chat.utils.SPUtil
import java.net.URLDecoder
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode

class KDSepClientManager {
    /**
     * Read and written through the SPUtil delegate under Constant.LOGIN_INFO, starting from an
     * empty LoginInfo; the private setter leaves init and loginServer as the only writers.
     */
    var loginInfo by SPUtil(Utils.getApp(),Constant.LOGIN_INFO,LoginInfo())
        private set

    private var hbsCallSepClient: HbsCallSepClient? = null
    private var serverConnectListener: ServerConnectListener? = null
    private var serverLoginAsyncCheckListener: ServerLoginAsyncCheckListener? = null
    private var serverRoomCallBackListener: ServerRoomCallBackListener? = null
    /**
     * Holds room listeners by the type string passed at registration, next to the single active
     * one in serverRoomCallBackListener.
     */
    private val serverRoomCallBackListenerList = ConcurrentHashMap<String,ServerRoomCallBackListener>()

    companion object {
        @JvmStatic
        val instance : KDSepClientManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            KDSepClientManager()
        }
    }
    interface ServerConnectListener {
        fun onServerConnect(connectionState: Int)
        fun onInviteResult(errCode: Int, errMsg: String?, roomId: Int, friendPeerId: String?, roomDesc: String?)
        fun onBeingInvited(roomId: Int, roomDesc: String, friendPeerId: String?)
    }
    interface ServerRoomCallBackListener {
        fun onJoinRoomResult(errCode: Int, errMsg: String?, roomId: Int, roomType: Int, roomOwnerPeerId: String?)
        fun onRoomPeerList(peerList: ArrayList<HbsCallSepClient.Peer>?)
        fun onRoomPeerPublish(isStop: Boolean, peerId: String?)
        fun onRoomPeerJoinInfo(isQuit: Boolean, peerId: String?)
        fun onRoomClose()
        fun onFromPeerSetVideo(friendPeerId: String?, isVideoDisable: Boolean, setVideoBitrate: Int)
    }

    interface ServerLoginAsyncCheckListener {
        fun onSyncOrAsync(async: Boolean)
        fun onAsyncAuthCheck(checkCode: Int, checkMsg: String?)
    }

    /**
     * The listener is a single slot, so registering replaces the previous one rather than adding
     * to a list.
     */
    fun addServerConnectListener(listener: ServerConnectListener) {
        this.serverConnectListener = null
        this.serverConnectListener = listener
    }

    /**
     * Drops the connect listener if it is still [listener].
     */
    fun removeServerConnectListener(listener: ServerConnectListener) {
        if (this.serverConnectListener === listener) {
            this.serverConnectListener = null
        }
    }

    /**
     * The listener that ends up in serverRoomCallBackListener receives every room event the relay
     * in setListener forwards, and any earlier one stops receiving them.
     */
    fun addServerRoomCallBackConnectListener(type:String, listener: ServerRoomCallBackListener) {
        if (serverRoomCallBackListenerList.contains(type)){
            this.serverRoomCallBackListener = serverRoomCallBackListenerList[type]
        }else{
            this.serverRoomCallBackListener = listener
            serverRoomCallBackListenerList[type] = listener
        }
    }

    fun hbsCallSepClient(): HbsCallSepClient {
        if (null == hbsCallSepClient ) {
            loginServer(loginInfo.peerId,loginInfo.isAsyncCheck,null)
        }
        return hbsCallSepClient!!
    }


    /**
     * 初始化SDK，保存appId并创建HbsCallSepClient
     */
    fun init(context: Context, appId:String) {
        // Utils.getApp() depends on this call, and it is used below to build the client.
        Utils.init(context.applicationContext as Application)
        // Replaces the whole stored record, so a peerId or check mode from an earlier login is
        // lost until loginServer runs again.
        loginInfo = LoginInfo().apply {
            this.appId = appId
        }
        hbsCallSepClient = null
        hbsCallSepClient = HbsCallSepClient(Utils.getApp())
        // Must follow the client's creation because setListener dereferences hbsCallSepClient with
        // !!.
        setListener()
    }



    /**
     * 登录对话服务器
     */
    fun loginServer(selfPeerId:String,isAsyncCheck:Boolean,serverLoginAsyncCheckListener:ServerLoginAsyncCheckListener?){
        if (hbsCallSepClient != null){
            try {
                // In asynchronous check mode Start runs on the calling thread; in the other mode
                // it runs on a new thread, and the catch below does not see exceptions thrown
                // there.
                if (isAsyncCheck){
                    hbsCallSepClient!!.Start(loginInfo.appId,selfPeerId, RetrofitClient.serverUrl("http://vedio.example/api/project/check"), isAsyncCheck)
                }else{
                    val connectThread = Thread {
                        hbsCallSepClient!!.Start(loginInfo.appId, selfPeerId, RetrofitClient.serverUrl("http://vedio.example/api/project/check"), isAsyncCheck)
                    }
                    connectThread.start()
                }
                // Kept so OnAuthCheck in the relay can report the asynchronous result; passing
                // null clears any earlier listener.
                this.serverLoginAsyncCheckListener = serverLoginAsyncCheckListener
                serverLoginAsyncCheckListener?.onSyncOrAsync(isAsyncCheck)
                // Inside apply, loginInfo still names this class's property, so appId is copied
                // from the record being replaced before the new one is stored.
                loginInfo = LoginInfo().apply {
                    this.isAsyncCheck = isAsyncCheck
                    this.peerId = selfPeerId
                    this.appId = loginInfo.appId
                }
                LogUtils.d("Client connect success...  selfPeerId:$selfPeerId")
            } catch (e: Exception) {
                LogUtils.d("Client connect failed...  errorMsg:$e")
            }
        }else{
            LogUtils.d("请先初始化HbsCallSepClient...")
        }
    }

    private fun setListener() {
        hbsCallSepClient!!.SetListener_(object : HbsCallSepClient.MixCallClientListener {
            override fun OnAuthCheck(checkCode: Int, checkMsg: String?) {
                serverLoginAsyncCheckListener?.onAsyncAuthCheck(checkCode,checkMsg)
            }

            override fun OnFromPeerSetVideo(
                friendPeerId: String?,
                isVideoDisable: Boolean,
                setVideoBitrate: Int
            ) {
                serverRoomCallBackListener?.onFromPeerSetVideo(friendPeerId,isVideoDisable,setVideoBitrate)
            }

            override fun OnServerConnect(connectionState: Int) {
                // The retry budget goes back to 3 on every successful connect.
                if (connectionState == MixCallSdk.MIXCALL_CONNECT_SUCCEED){
                    Constant.MAX_CONNECT = 3
                }else{
                    if (hbsCallSepClient != null){
                        LogUtils.d("onServerConnect : peerId:${loginInfo.peerId}  peerId:${loginInfo.isAsyncCheck}")
                        // 断线后延迟2秒重新登录，最多重试MAX_CONNECT次
                        if (Constant.MAX_CONNECT>0){
                            // The 2-second wait runs on KDClient's executor, and the login is
                            // posted to the UI thread, using the peerId and mode saved by the last
                            // loginServer.
                            KDClient.instance.execute {
                                Thread.sleep(2000)
                                ThreadUtils.runOnUiThread {
                                    loginServer(loginInfo.peerId,loginInfo.isAsyncCheck,null)
                                }
                            }
                        }
                        Constant.MAX_CONNECT--
                    }
                }
                // Connect listeners are told about every state, including failures that started a
                // retry.
                serverConnectListener?.onServerConnect(connectionState)
                LogUtils.d("onServerConnect : connectionState:$connectionState")
            }

            override fun OnInviteResult(
                errCode: Int,
                errMsg: String?,
                roomID: Int,
                friendPeerId: String?
            ) {
                // The SDK gives no room description here, so Constant.ROOM_DESC is passed in its
                // place.
                serverConnectListener?.onInviteResult(errCode, errMsg, roomID,friendPeerId,Constant.ROOM_DESC)
            }

            override fun OnBeingInvited(roomID: Int, roomDesc: String, friendPeerId: String?): Boolean {
                // Decoding only happens when a connect listener is registered, while the
                // invitation is logged and true is returned either way.
                serverConnectListener?.also {
                    // Turns %XX escapes and '+' into text. A description that is not so encoded
                    // (a malformed escape) is taken as it is. The log below shows the raw value.
                    val decode = try { URLDecoder.decode(roomDesc, "utf-8") } catch (e: IllegalArgumentException) { roomDesc }
                    it.onBeingInvited(roomID, decode, friendPeerId)
                }
                LogUtils.e("OnBeingInvited: roomId:$roomID roomDesc:$roomDesc   friendPeerId:$friendPeerId")
                return true
            }

            override fun OnJoinRoomResult(
                errCode: Int,
                errMsg: String?,
                roomID: Int,
                roomType: Int,
                roomWidth: Int,
                roomHeight: Int,
                roomOwnerId: String?
            ) {
                // The room width and height from the SDK are not passed on.
                serverRoomCallBackListener?.onJoinRoomResult( errCode,  errMsg,  roomID,  roomType, roomOwnerId)
            }
            override fun OnRoomPeerList(peerList: ArrayList<HbsCallSepClient.Peer>?) {
                serverRoomCallBackListener?.onRoomPeerList(peerList)
            }

            override fun OnRoomPeerPublish(isStop: Boolean, peerId: String?) {
                serverRoomCallBackListener?.onRoomPeerPublish(isStop,peerId)
            }

            override fun OnRoomPeerJoinInfo(isExit: Boolean, peerId: String?) {
                serverRoomCallBackListener?.onRoomPeerJoinInfo(isExit,peerId)
            }

            override fun OnRoomClose(roomId: Int) {
                // The closed room's id is dropped; listeners only learn that the room closed.
                serverRoomCallBackListener?.onRoomClose()
            }

            override fun OnCreateRoomResult(roomId: Int) {

            }
        })
    }
}
