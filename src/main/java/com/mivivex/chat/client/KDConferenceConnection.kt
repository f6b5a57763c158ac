/*
 * Runs one video conference session over the shared hbsCallSepClient: it creates or joins a room,
 * publishes the local camera surface, and plays remote peers into texture views. The flow is
 * initConference, then the room callback onJoinRoomResult, which invites members and calls
 * startPublish, then subscribe for each remote peer, and finally release. Role, member list and
 * the local SurfaceTexture are kept between these calls. Publishing only happens if the local
 * view's surface was already available when the join result arrives.
 */
package com.mivivex.chat.client

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RomUtils
import com.aldavia.HbsCallSepClient
import com.aldavia.RtmpPlayerSdk
import com.mivivex.chat.Constant
import com.mivivex.chat.kt.hbsCallSepClient
import com.mivivex.chat.view.KDGroupVideoTextureView
import java.net.URLEncoder
import java.util.ArrayList

class KDConferenceConnection {

    val TAG = KDConferenceConnection::class.java.simpleName

    /**
     * Set only through addConferenceClientListener and cleared by release; every callback reaches
     * it through a null-safe call.
     */
    private var conferenceEventListener: ConferenceClientListener? = null

    /**
     * Decides whether initRoom creates or joins a room, and whether release deletes or quits it;
     * release resets it to CONFERENCE_OWNER.
     */
    private var conferenceRole: String = Constant.CALL_INVITER

    /**
     * Written when the local view reports its surface; startPublish wraps it in a Surface and does
     * nothing while it is null.
     */
    var localSurfaceTexture: SurfaceTexture? = null

    private var mRoomId: Int? = null

    /**
     * Peers the owner invites once the room is joined; initConference appends to it and only
     * release empties it.
     */
    private var memberList = ArrayList<String>()

    /**
     * roomId is only used when joining, and owners pass -1; the member list is copied in before
     * the room request is sent, so the join callback can read it.
     */
    fun initConference(localView: KDGroupVideoTextureView, conferenceRole: String, roomId: Int = -1, roomDesc: String = Constant.ROOM_DESC,
                       member: ArrayList<String>? = null) {
        KDClient.instance.isVideo = true
        this.conferenceRole = conferenceRole
        mRoomId = roomId
        member?.let { memberList.addAll(it) }
        localView.setListener(object : KDGroupVideoTextureView.OnSurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // On Oppo and Vivo the preview matrix is applied only for members, so owners there
                // show the raw texture.
                if (!RomUtils.isOppo() && !RomUtils.isVivo()) {
                    updateTextureMatrixPreview(width, height, localView)
                } else {
                    if (conferenceRole == Constant.CONFERENCE_MEMBER) {
                        updateTextureMatrixPreview(width, height, localView)
                    }
                }
                localSurfaceTexture = surface
                Log.e(TAG, "localView: width:${width}     height:${height}  ${localSurfaceTexture} =====  $surface")
            }
        })
        // The room callback must be registered before initRoom sends the create or join request.
        setServerRoomCallBackListener()
        // For example, a description "a b" is sent as "a+b".
        val enRoomDesc = URLEncoder.encode(roomDesc, "utf-8")
        initRoom(enRoomDesc, roomId)
    }

    private fun setServerRoomCallBackListener() {
        KDSepClientManager.instance.addServerRoomCallBackConnectListener(Constant.TYPE_CONFERENCE, object : KDSepClientManager.ServerRoomCallBackListener {
            override fun onRoomPeerList(peerList: ArrayList<HbsCallSepClient.Peer>?) {
                conferenceEventListener?.onConferenceMemberList(peerList)
            }

            override fun onRoomClose() {
                conferenceEventListener?.onConferenceEnd()
            }

            override fun onRoomPeerJoinInfo(isQuit: Boolean, peerId: String?) {}

            override fun onFromPeerSetVideo(friendPeerId: String?, isVideoDisable: Boolean, setVideoBitrate: Int) {}

            override fun onRoomPeerPublish(isStop: Boolean, peerId: String?) {
                if (conferenceEventListener != null) {
                    if (!isStop) {
                        conferenceEventListener?.onEnterMember(peerId)
                    } else {
                        hbsCallSepClient.StopPlayPeer(peerId)
                        conferenceEventListener?.onExitMember(peerId)
                    }
                }
                Log.e(TAG, "OnRoomPeerPublish: isStop:${isStop}   peerId:${peerId}")
            }

            override fun onJoinRoomResult(errCode: Int, errMsg: String?, roomId: Int, roomType: Int, roomOwnerPeerId: String?) {
                // A failed join is only logged: the listener is not notified and nothing is
                // published.
                if (errCode == 0) {
                    conferenceEventListener?.onJoinConferenceResult(errCode, errMsg, roomId, roomOwnerPeerId)
                    // Only the owner invites, once per entry in memberList, before its own publish
                    // starts.
                    if (conferenceRole == Constant.CONFERENCE_OWNER) {
                        if (memberList.isNotEmpty()) {
                            for (peer in memberList) {
                                invitePeer(peer)
                                Log.e(TAG, "OnJoinRoomResult: invitePeer:  peer:${peer} ")
                            }
                        }
                    }
                    // Runs for owners and members alike, right after a successful join.
                    startPublish()
                }
                Log.e(TAG, "OnJoinRoomResult: errCode:${errCode}===errMsg:${errMsg}===roomId:${roomId}===roomType:${roomType}===roomOwnerPeerId:${roomOwnerPeerId}")
            }

        })
    }

    /**
     * Owners create a new room from the encoded description; every other role joins the given
     * roomId.
     */
    private fun initRoom(roomDesc: String, roomId: Int) {
        if (conferenceRole == Constant.CONFERENCE_OWNER) {
            createRoom(roomDesc)
        } else {
            joinRoom(roomId)
        }
    }

    private fun createRoom(roomDesc: String) {
        hbsCallSepClient.CreateRoom(roomDesc, Constant.width, Constant.height, Constant.bitrate, Constant.fps,
            Constant.sampleRate, Constant.channelCount)
    }

    private fun joinRoom(roomId: Int) {
        hbsCallSepClient.JoinRoom(roomId)
    }

    /**
     * A null peerId is ignored.
     */
    fun invitePeer(peerId: String?) {
        peerId?.let {
            hbsCallSepClient.InvitePeer(it)
        }
    }

    /**
     * Returns early when the local surface has not arrived yet; nothing retries later.
     */
    fun startPublish() {
        val localSurface = localSurfaceTexture
        if (localSurface == null) {
            Log.e(TAG, "localSurfaceTexture must not be null")
            return
        }
        // Exceptions from the SDK are logged and swallowed, so a failed publish leaves the session
        // joined but silent.
        try {
            hbsCallSepClient.StartPublish(true, Constant.rotationDegree, Surface(localSurface), Constant.width, Constant.height,
                Constant.fps, Constant.bitrate, Constant.sampleRate, Constant.channelCount)
        } catch (e: Exception) {
            Log.e(TAG, "startPublish failed: ${e.message}")
        }
    }

    /**
     * Playback starts only once the view's surface is available; the listener receives first-frame
     * events, while network events are handled here.
     */
    fun subscribe(peerId: String?, textureView: KDGroupVideoTextureView, listener: RtmpPlayerSdk.RtmpPlayerSdkEventListener) {
        textureView.setListener(object : KDGroupVideoTextureView.OnSurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                updateTextureMatrix(width, height, textureView)
                hbsCallSepClient.StartPlayPeer(peerId, Surface(surface), object : RtmpPlayerSdk.RtmpPlayerSdkEventListener {
                    override fun OnRtmpPlayerFirstFrame(width: Int, height: Int) {
                        listener.OnRtmpPlayerFirstFrame(width, height)
                    }

                    // Each slow-network event lowers the publish bitrate further, down to a floor of 100
                    override fun OnRtmpPlayerNetworkSlow() {
                        // netWorkSlowNum and bitrate are shared by every subscribed peer, so cuts
                        // grow as 8, 16, 24…: from a bitrate of 1000, three slow events give 992,
                        // 976, 952. Once bitrate falls below 100 the method returns without
                        // calling SetPublishVideo.
                        netWorkSlowNum++
                        bitrate -= netWorkSlowNum * 8
                        if (bitrate < 100) return
                        hbsCallSepClient.SetPublishVideo(false, bitrate)
                        LogUtils.e(TAG, "KDConferenceConnection OnRtmpPlayerNetworkSlow")
                    }

                    // Restores the publish bitrate to Constant.bitrate; netWorkSlowNum keeps its
                    // count.
                    override fun OnRtmpPlayerNetworkNormal() {
                        bitrate = Constant.bitrate
                        hbsCallSepClient.SetPublishVideo(false, Constant.bitrate)
                    }
                }, null)
                Log.e(TAG, "localView: width:${width}     height:${height}  ${localSurfaceTexture} =====  $surface")
            }
        })
    }

    /**
     * Fits 640x480 video to the view for remote playback. scaleY is 640/480 ≈ 1.333, so a 600px
     * tall view stretches content to 800px, and dy = (600 − 800) / 2 = −100 centres it with 100px
     * cropped at top and bottom.
     */
    fun updateTextureMatrix(width: Int, height: Int, textureView: KDGroupVideoTextureView) {
        val videoWidth = 640f
        val videoHeight = 480f
        // Integer division; the value only appears in the log.
        val ratioSurface = width / height
        val ratioVideo = videoWidth / videoHeight
        val scaleX = 1.0f
        val scaleY = ratioVideo

        LogUtils.d(TAG + ": ", "scaleX1:${height / videoHeight}  scaleX2:${height / videoHeight} scaleX3:${height / videoHeight}",
                   "ratioSurface:${ratioSurface}", "ratioVideo:" + ratioVideo + "   ratioVideo1:" + videoWidth / videoHeight)
        LogUtils.d(TAG + ": ", "scaleY1:${width / videoHeight}  scaleY2:${width / videoHeight} ")
        val tranMatrix = Matrix()
        val previewWidth = width * scaleX
        val previewHeight = height * scaleY
        val dx = (width - previewWidth) / 2
        val dy = (height - previewHeight) / 2
        // Rotates about the view centre before the scale and translate are appended.
        tranMatrix.postRotate(-90f, width / 2f, height / 2f)
        tranMatrix.postScale(scaleX,scaleY) //预览宽高跟相机宽高不匹配，矩阵变换，不改变原图大小
        tranMatrix.postTranslate(dx.toFloat(), dy.toFloat())
        // preScale is applied before all earlier steps, so the mirror acts on source coordinates
        // before the −90° rotation.
        tranMatrix.preScale(1.0f, -1.0f, 0.0f, (height / 2).toFloat()) //左右翻转变换
        textureView.setTransform(tranMatrix)
    }

    /**
     * Same vertical stretch and centring as updateTextureMatrix, but with no rotation or
     * mirroring; used for the local preview.
     */
    fun updateTextureMatrixPreview(width: Int, height: Int, textureView: KDGroupVideoTextureView) {
        val videoWidth = 640f
        val videoHeight = 480f
        val ratioSurface = width / height
        val ratioVideo = videoWidth / videoHeight
        val scaleX = 1.0f
        val scaleY = ratioVideo

        LogUtils.d(TAG + ": ", "scaleX1:${height / videoHeight}  scaleX2:${height / videoHeight} scaleX3:${height / videoHeight}",
                   "ratioSurface:${ratioSurface}", "ratioVideo:" + ratioVideo + "   ratioVideo1:" + videoWidth / videoHeight)
        LogUtils.d(TAG + ": ", "scaleY1:${width / videoHeight}  scaleY2:${width / videoHeight} ")
        val tranMatrix = Matrix()
        val previewWidth = width * scaleX
        val previewHeight = height * scaleY
        val dx = (width - previewWidth) / 2
        val dy = (height - previewHeight) / 2
        tranMatrix.postScale(scaleX,scaleY) //预览宽高跟相机宽高不匹配，矩阵变换，不改变原图大小
        tranMatrix.postTranslate(dx.toFloat(), dy.toFloat())
        textureView.setTransform(tranMatrix)
    }

    /**
     * Runs on KDClient's executor, so playback may still be running when this returns.
     */
    fun unsubscribe(peerId: String?) {
        KDClient.instance.execute(Runnable {
            hbsCallSepClient.StopPlayPeer(peerId)
        })
    }

    var netWorkSlowNum = 0
    var bitrate = Constant.bitrate

    /**
     * Owners delete the room and members quit it; any exception is logged and the remaining reset
     * steps are skipped.
     */
    fun release() {
        try {
            KDClient.instance.isVideo = false
            memberList.clear()
            AudioTrackHelper.instance.stopAllAudioThread()
            if (Constant.CONFERENCE_OWNER == conferenceRole) {
                hbsCallSepClient.DeleteRoom()
            } else if (Constant.CONFERENCE_MEMBER == conferenceRole) {
                hbsCallSepClient.QuitRoom()
            }
            // Clearing the listener lets the next addConferenceClientListener call register a new
            // one.
            conferenceRole = Constant.CONFERENCE_OWNER
            conferenceEventListener = null
            mRoomId = null
        } catch (e: Exception) {
            Log.e(TAG, "release: 资源释放失败!!!")
        }
    }

    fun addConferenceClientListener(listener: ConferenceClientListener) {
        // Keeps the first listener; later calls are ignored until release clears it.
        conferenceEventListener ?: let { conferenceEventListener = listener }
    }

    interface ConferenceClientListener {
        fun onJoinConferenceResult(errCode: Int, errMsg: String?, roomId: Int, roomOwnerPeerId: String?)
        fun onConferenceMemberList(peerList: ArrayList<HbsCallSepClient.Peer>?)
        fun onEnterMember(peerId: String?)
        fun onExitMember(peerId: String?)
        fun onConferenceEnd()
    }

    companion object {
        @JvmStatic
        val instance: KDConferenceConnection by lazy {
            KDConferenceConnection()
        }
    }
}
