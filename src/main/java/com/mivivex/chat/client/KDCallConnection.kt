/*
 * Runs one audio or video call over hbsCallSepClient, kept in a single shared instance. setViews
 * stores the peer and role, sets up the local and remote texture views and, once per session,
 * registers the room callbacks and creates or joins a room. An inviter's join result invites the
 * peer and starts publishing, and the peer's publish event then starts playback. An answerer takes
 * the peer id from the room owner and publishes and plays in answerCall. Call-state changes go to
 * one listener, and release resets the session so setViews can start another.
 */
package com.mivivex.chat.client

import android.graphics.SurfaceTexture
import android.view.Surface
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.aldavia.HbsCallSepClient
import com.aldavia.RtmpPlayerSdk
import com.mivivex.chat.Constant
import com.mivivex.chat.data.RoomDescInfo
import com.mivivex.chat.kt.hbsCallSepClient
import com.mivivex.chat.view.KDVideoTextureView
import java.net.URLEncoder

/**
 * Fields live across calls because all callers share the lazy instance, so release must run before
 * a new call's setViews.
 */
class KDCallConnection {

    /**
     * Set only when the peer's publish event arrives while a listener is set; after that, peer
     * quit events are only logged.
     */
    private var isAccepted = false // 是否已经接受了呼叫
    /**
     * Guards callback registration and room creation or joining so repeated setViews calls run
     * them once; release clears it.
     */
    private var isInit = false
    /**
     * Set by the first non-null setViews peerId, or for an answerer by the room owner from the
     * join result; it is needed by both startPlay and startFloatVideo.
     */
    private var mPeerId: String? = null// 用户 ID
    private var localSurfaceTexture: SurfaceTexture? = null
    internal
    /**
     * Filled by the remote view listener and released and cleared by stopVideo.
     */
    var remoteSurfaceTexture: SurfaceTexture? = null
    /**
     * Only the first listener is kept until release clears this field.
     */
    private var stateChangeListener: KDCallStateChangeListener? = null
    private var callRole: String? = null// 主叫 被叫
    /**
     * Parsed in setViews; answerCall or a join result that reads callType before any setViews
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var roomDescInfo: RoomDescInfo
    /**
     * Counts slow-network events; only release sets it back to zero.
     */
    private var netWorkSlowNum = 0
    /**
     * Published video bitrate, lowered on each slow event and reset on the normal event.
     */
    private var bitrate = Constant.bitrate

    companion object {
        private const val TAG = "KDCallConnection"

        /**
         * Created on first access, so every caller works on the same connection state.
         */
        @JvmStatic
        val instance: KDCallConnection by lazy {
            KDCallConnection()
        }
    }

    /**
     * The first peerId and callRole stick until release, so later calls only rebind views. The
     * default roomDesc is also written back to Constant.ROOM_DESC.
     */
    fun setViews(
        localView: KDVideoTextureView?, remoteView: KDVideoTextureView?,
        callRole: String?, peerId: String?, roomId: Int,
        roomDesc: String = Constant.ROOM_DESC
    ) {
        Constant.ROOM_DESC = roomDesc
        // The JSON form is parsed here for callType, while the URL-encoded form below is what goes
        // to the room.
        this.roomDescInfo = GsonUtils.fromJson(roomDesc, RoomDescInfo::class.java)
        KDClient.instance.isVideo = true
        if (mPeerId == null) {
            this.mPeerId = peerId
        }
        if (this.callRole == null) {
            this.callRole = callRole
        }
        // Checks the passed role, not the stored one. An inviter with no peer id, either passed or
        // stored, stops before any view or room setup.
        if (callRole == Constant.CALL_INVITER && peerId == null) {
            if (mPeerId == null) {
                return
            }
        }
        // An answerer joins by number, so a negative roomId stops setup after the peer id and role
        // are already stored.
        if (callRole == Constant.CALL_ANSWER && roomId < 0) {
            LogUtils.e("房间号不能小于0  roomId:$roomId")
            return
        }
        localView?.let {
            // The .0 keeps the division in floating point; 11 / 16 in integers would be 0, while
            // 11 / 16.0 is 0.6875.
            localView.setAspectRatio(KDVideoTextureView.MODE_OUTSIDE, 11 / 16.0)
            localView.setListener(object : KDVideoTextureView.OnSurfaceTextureListener {
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    localSurfaceTexture = surface
                    LogUtils.e(
                        TAG, "localView: width:" + width + "     height:" + height + "  " +
                                localSurfaceTexture.toString() + " =====  " + surface
                    )
                }
            })
        }
        // The remote view must not be null, since the !! throws before any room setup.
        remoteView!!.setAspectRatio(KDVideoTextureView.MODE_OUTSIDE, 3 / 4.0)
        remoteView.setListener(object : KDVideoTextureView.OnSurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // After the -90° turn the axes swap, so each scale is the inverse aspect ratio. A
                // 1080x1440 texture gets scaleX 1440/1080 ≈ 1.33 and scaleY 1080/1440 = 0.75.
                remoteView.rotation = -90f
                remoteView.scaleX = height / width.toFloat()
                remoteView.scaleY = width / height.toFloat()

                try {
                    if (remoteSurfaceTexture != null) {
                        remoteSurfaceTexture = null
                    }
                    remoteSurfaceTexture = surface
                    // With no local view, playback starts as soon as the remote texture exists.
                    // Otherwise it waits for the publish event or answerCall.
                    if (localView == null) {
                        startPlay()
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "localView:" + (localView == null).toString())
                }
                LogUtils.e(
                    TAG, "remoteView: width:" + width + "     height:" + height + "   " +
                            remoteSurfaceTexture.toString() + " ====== " + surface
                )
            }
        })
        LogUtils.e(TAG, "  peerId" + peerId)
        // Registering the listener before createRoom or joinRoom keeps the join result from
        // arriving with no handler.
        if (!isInit) {
            isInit = true
            setServerRoomCallBackListener()
            val roomDescStr = URLEncoder.encode(roomDesc, "utf-8")
            initRoom(roomDescStr, roomId)
        }
    }

    /**
     * Registers under Constant.TYPE_CALL. These callbacks drive the call flow: join result, peer
     * join and quit, peer publish and remote video settings.
     */
    private fun setServerRoomCallBackListener() {
        KDSepClientManager.instance
            .addServerRoomCallBackConnectListener(Constant.TYPE_CALL,
                object : KDSepClientManager.ServerRoomCallBackListener {

                    override fun onRoomClose() {
                    }

                    override fun onRoomPeerList(listPeer: java.util.ArrayList<HbsCallSepClient.Peer>?) {
                    }

                    // Mirrors the peer's setting on this side's published video. Disabling forces
                    // bitrate 0, and an active video call type "1" becomes voice "2".
                    override fun onFromPeerSetVideo(
                        friendPeerId: String?, isVideoDisable: Boolean,
                        setVideoBitrate: Int
                    ) {
                        if (Constant.CALL_TYPE == "1" && isVideoDisable) {
                            Constant.CALL_TYPE = "2"
                        }
                        if (isVideoDisable) {
                            hbsCallSepClient.SetPublishVideo(isVideoDisable, 0)
                        } else {
                            hbsCallSepClient.SetPublishVideo(isVideoDisable, setVideoBitrate)
                        }
                        stateChangeListener?.let {
                            stateChangeListener?.onFromPeerSetVideo(friendPeerId, isVideoDisable, setVideoBitrate)
                            // 5200 with video disabled matches the pair switchVoiceCall sends, and
                            // only then is onSwitchVoice raised.
                            if (isVideoDisable && setVideoBitrate == 5200) {
                                stateChangeListener?.onSwitchVoice()
                            }
                        }
                        LogUtils.e(
                            TAG, "KDCallConnection: friendPeerId:" + friendPeerId +
                                    "===isVideoDisable:" + isVideoDisable + "   setVideoBitrate:" + setVideoBitrate
                        )
                    }

                    // With no listener set, a publish start neither starts playback nor marks the
                    // call accepted.
                    override fun onRoomPeerPublish(isStop: Boolean, friendPeerId: String?) {
                        if (stateChangeListener != null) {
                            if (isStop) {
                                stateChangeListener?.onCallStateChanged(CallState.HANGUP)
                            } else {
                                stateChangeListener?.onCallStateChanged(CallState.ACCEPTED)
                                startPlay()
                                isAccepted = true
                            }
                        }
                        LogUtils.e(
                            TAG, "OnRoomPeerPublish: callRole:" + callRole + "   isStop:" + isStop +
                                    "   peerId:" + friendPeerId + "   callRole:" + callRole
                        )
                    }

                    // A quit before acceptance is reported as CANCEL to an answerer and REJECTED
                    // to an inviter. With no stored role, nothing is reported.
                    override fun onRoomPeerJoinInfo(isQuit: Boolean, friendPeerId: String?) {
                        if (stateChangeListener != null && !isAccepted) {
                            if (isQuit) {
                                when (callRole) {
                                    Constant.CALL_ANSWER -> {
                                        stateChangeListener?.onCallStateChanged(CallState.CANCEL)
                                    }
                                    Constant.CALL_INVITER -> {
                                        stateChangeListener?.onCallStateChanged(CallState.REJECTED)
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                        LogUtils.e(
                            TAG, "OnRoomPeerJoinInfo: isQuit:" + isQuit + "===peerId:" + friendPeerId +
                                    "   callRole:" + callRole
                        )
                    }

                    // Only errCode 0 counts as success. Any other code reports END and starts
                    // nothing.
                    override fun onJoinRoomResult(
                        errCode: Int, errMsg: String?, roomId: Int,
                        roomType: Int, roomOwnerPeerId: String?
                    ) {
                        if (errCode == 0) {

                            when (callRole) {
                                Constant.CALL_INVITER -> {
                                    // A null mPeerId makes invitePeer do nothing. A callType other
                                    // than "1" or "2" invites but publishes nothing.
                                    invitePeer(mPeerId)
                                    if (roomDescInfo.callType == "1") {
                                        Constant.CALL_TYPE = "1"
                                        startPublish()
                                    } else if (roomDescInfo.callType == "2") {
                                        Constant.CALL_TYPE = "2"
                                        startVoice()
                                    }
                                }

                                Constant.CALL_ANSWER -> {
                                    // The answerer's peer is the room owner, which lets startPlay
                                    // run afterwards.
                                    mPeerId = roomOwnerPeerId
                                }
                            }
                        } else {
                            // The check only skips the call when no listener is set.
                            if (stateChangeListener != null) {
                                stateChangeListener?.onCallStateChanged(CallState.END)
                            }
                        }

                        LogUtils.e(
                            TAG, "OnJoinRoomResult: errCode:" + errCode + "===errMsg:" + errMsg +
                                    "===roomId:" + roomId + "===roomType:" + roomType +
                                    "===roomOwnerPeerId:" + roomOwnerPeerId
                        )
                    }
                })

    }

    /**
     * Later listeners are ignored while one is set, even if they differ.
     */
    fun addKDCallStateChangeListener(listener: KDCallStateChangeListener) {
        if (this.stateChangeListener == null) {
            this.stateChangeListener = listener
        }
    }

    fun invitePeer(invitePeer: String?) {
        if (invitePeer != null) {
            hbsCallSepClient.InvitePeer(invitePeer)
        }
    }

    /**
     * A callType other than "1" or "2" leaves CALL_TYPE unchanged and neither publishes nor plays.
     */
    fun answerCall() {
        if (roomDescInfo.callType == "1") {
            Constant.CALL_TYPE = "1"
            answerCallVideo()
        } else if (roomDescInfo.callType == "2") {
            Constant.CALL_TYPE = "2"
            answerCallVoice()
        }
    }

    private fun answerCallVideo() {
        startPublish()
        startPlay()
    }

    private fun answerCallVoice() {
        startVoice()
        startPlay()
    }

    /**
     * Turns off this side's video and sends the peer the disable flag with 5200, the pair
     * onFromPeerSetVideo tests for onSwitchVoice.
     */
    fun switchVoiceCall() {
        Constant.CALL_TYPE = "2"
        hbsCallSepClient.SetPublishVideo(true, 0)
        hbsCallSepClient.SetRemotePeerVideo(mPeerId, true, 5200)
    }

    /**
     * An inviter creates a room with the encoded description; any other role, including null,
     * joins by number.
     */
    private fun initRoom(roomDesc: String?, roomId: Int) {
        if (callRole == Constant.CALL_INVITER) {
            createRoom(roomDesc)
        } else {
            joinRoom(roomId)
        }
        LogUtils.e("initRoom   roomDesc:$roomDesc   roomId:$roomId ==== callRole:$callRole")
    }

    private fun createRoom(roomDesc: String?) {
        hbsCallSepClient.CreateRoom(roomDesc, Constant.width, Constant.height, Constant.bitrate, Constant.fps,
            Constant.sampleRate, Constant.channelCount)
    }

    private fun joinRoom(roomId: Int) {
        hbsCallSepClient.JoinRoom(roomId)
    }

    /**
     * Without a local texture it only logs, so publishing depends on the local view's listener
     * having fired first.
     */
    fun startPublish() {
        if (localSurfaceTexture == null) {
            LogUtils.e(TAG, "localSurfaceTexture must not be null")
        } else {
            try {
                hbsCallSepClient.StartPublish(
                    true, Constant.rotationDegree, Surface(localSurfaceTexture),
                    Constant.width, Constant.height, Constant.fps, Constant.bitrate,
                    Constant.sampleRate, Constant.channelCount
                )
            } catch (e: Exception) {
                LogUtils.e(TAG, "localSurfaceTexture ${e.message}")
            }

        }
    }

    /**
     * Publishes through startPublish first, then turns video off with bitrate 0, giving audio
     * only. With no local texture, startPublish publishes nothing.
     */
    fun startVoice() {
        startPublish()
        // true sits in the position where onFromPeerSetVideo passes isVideoDisable.
        hbsCallSepClient.SetPublishVideo(true, 0)
    }

    /**
     * Needs both the peer id and the remote texture; if either is missing it only logs, and a
     * later trigger must call it again.
     */
    fun startPlay() {
        // The listener below adjusts bitrate on network changes and reports the first frame.
        if (mPeerId != null && remoteSurfaceTexture != null) {
            val num = hbsCallSepClient.StartPlayPeer(
                mPeerId, Surface(remoteSurfaceTexture),
                object : RtmpPlayerSdk.RtmpPlayerSdkEventListener {
                    override fun OnRtmpPlayerNetworkSlow() {
                        if (stateChangeListener != null) {
                            stateChangeListener?.onCallStateNetworkSlow()
                        }
                        // A voice call keeps video off, so no bitrate is set.
                        if (Constant.CALL_TYPE == "2") {
                            return
                        }
                        // The step grows with each event, so from 500 the bitrate goes to 492,
                        // 476, then 452. Below 100 the new values are no longer sent, though the
                        // value keeps dropping.
                        netWorkSlowNum++
                        bitrate -= netWorkSlowNum * 8
                        if (bitrate < 100) {
                            return
                        }
                        hbsCallSepClient.SetPublishVideo(false, bitrate)
                        hbsCallSepClient.SetRemotePeerVideo(mPeerId, false, bitrate)
                        LogUtils.e(TAG, "KDCallConnection OnRtmpPlayerNetworkSlow")
                    }

                    override fun OnRtmpPlayerNetworkNormal() {
                        if (Constant.CALL_TYPE == "2") {
                            return
                        }
                        // Restores the configured rate on both sides; netWorkSlowNum keeps its
                        // count, so the next slow step continues from there.
                        bitrate = Constant.bitrate
                        hbsCallSepClient.SetPublishVideo(false, Constant.bitrate)
                        hbsCallSepClient.SetRemotePeerVideo(mPeerId, false, Constant.bitrate)
                        LogUtils.e(TAG, "KDCallConnection OnRtmpPlayerNetworkNormal")
                    }

                    // Hands both textures to the listener once the remote peer's first frame
                    // renders.
                    override fun OnRtmpPlayerFirstFrame(sar_width: Int, sar_height: Int) {
                        if (stateChangeListener != null) {
                            stateChangeListener?.onCallStateSurface(localSurfaceTexture, remoteSurfaceTexture)
                        }
                    }

                }, null
            )
            LogUtils.e(
                TAG, "startPlay:  mPeerId:" + mPeerId + "   remoteSurfaceTexture：" +
                        remoteSurfaceTexture + "  num:" + num
            )
        } else {
            LogUtils.e(
                TAG, "start play failed...  mPeerId:" + mPeerId +
                        "   ==== remoteSurfaceTexture:" + remoteSurfaceTexture
            )

        }
    }

    /**
     * Plays the same peer onto a given texture, not the stored field. With no event listener, it
     * gets no bitrate changes or first-frame callback.
     */
    fun startFloatVideo(remoteSurfaceTexture: SurfaceTexture?) {
        if (mPeerId != null && remoteSurfaceTexture != null) {
            val num = hbsCallSepClient.StartPlayPeer(mPeerId, Surface(remoteSurfaceTexture), null, null)
            LogUtils.e(TAG, "startFloatVideo:  mPeerId:" + mPeerId + "     " +
                    remoteSurfaceTexture.toString() + " num:" + num)
        } else {
            LogUtils.e(
                TAG, "start play failed...  mPeerId:" + mPeerId +
                        "   ==== remoteSurfaceTexture:" + remoteSurfaceTexture
            )
        }
    }

    /**
     * The role decides whether the room is deleted (inviter) or quit (answerer). Textures and
     * bitrate are not touched here; stopVideo handles the remote texture.
     */
    fun release() {
        try {
            KDClient.instance.isVideo = false
            if (callRole == Constant.CALL_INVITER) {
                hbsCallSepClient.DeleteRoom()
            } else if (callRole == Constant.CALL_ANSWER) {
                hbsCallSepClient.QuitRoom()
            }
            // Clearing the role, peer and isInit lets the next setViews store fresh values and set
            // up a room again.
            callRole = null
            isAccepted = false
            isInit = false
            mPeerId = null
            netWorkSlowNum = 0
            stateChangeListener = null
            Constant.ROOM_DESC = Constant.ROOM_DESC_CONST
        } catch (e: Exception) {
            LogUtils.e(TAG, "release: 资源释放失败!!!")
        }
    }

    /**
     * Stops all peer playback and audio threads, then releases the remote texture so no later play
     * uses a released surface.
     */
    fun stopVideo() {
        hbsCallSepClient.StopPlayAllPeer()
        AudioTrackHelper.instance.stopAllAudioThread()
        remoteSurfaceTexture?.let {
            it.release()
            remoteSurfaceTexture = null
        }
    }

    /**
     * onSwitchVoice and onCallStateSurface have empty defaults, so implementers need only the
     * other three.
     */
    interface KDCallStateChangeListener {

        fun onCallStateNetworkSlow()

        fun onFromPeerSetVideo(friendPeerId: String?, isVideoDisable: Boolean, setVideoBitrate: Int)

        fun onCallStateChanged(callSessionState: CallState)

        fun onSwitchVoice() {
        }

        fun onCallStateSurface(localSurface: SurfaceTexture?, remoteSurface: SurfaceTexture?) {
        }
    }

    /**
     * The constructor argument is not stored as a property, so the strings cannot be read back
     * from a CallState.
     */
    enum class CallState(state: String) {
        CONNECTING("connecting"),
        CONNECTED("connected"),
        ACCEPTED("accepted"),
        REJECTED("rejected"),
        HANGUP("hangUp"),
        CANCEL("cancel"),
        END("end"),
        DISCONNECTED("disconnected")
    }
}
