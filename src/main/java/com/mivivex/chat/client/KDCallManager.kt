/*
 * Wraps the shared callConnection for call screens. The three setTextureView overloads bind local
 * and remote views in one of three ways: as the inviter, as the answerer by room id, or as a plain
 * view update. The remaining methods forward video, answer, voice-switch and listener calls. The
 * setTextureView overloads are synchronized on this manager, so view bindings from different
 * threads do not interleave; the other methods are not synchronized. Teardown is queued on
 * KDClient's single-thread executor, so release returns before the connection has been released.
 */
package com.mivivex.chat.client

import android.graphics.SurfaceTexture
import com.mivivex.chat.Constant
import com.mivivex.chat.kt.callConnection
import com.mivivex.chat.view.KDVideoTextureView

class KDCallManager {
    /**
     * 设置主动方双方显示
     *
     * @param peerId     当前呼叫方id
     * @param roomDesc   当前呼叫方的备注信息
     */
    @Synchronized
    fun setTextureView(
        localTextureView: KDVideoTextureView,
        remoteTextureView: KDVideoTextureView,
        peerId: String?,
        roomDesc: String
    ) {
        // The inviter passes a peer id and -1 for the room id, while the answerer overload below
        // passes null for the peer and its own room id, so each side supplies only one of the two.
        callConnection.setViews(
            localTextureView,
            remoteTextureView,
            Constant.CALL_INVITER,
            peerId,
            -1,
            roomDesc
        )
    }

    /**
     * 设置接听方双方显示
     *
     * @param roomId           当前roomId
     * @param roomDesc 当前roomId备注信息
     */
    @Synchronized
    fun setTextureView(
        localTextureView: KDVideoTextureView,
        remoteTextureView: KDVideoTextureView,
        roomId: Int,
        roomDesc: String
    ) {
        callConnection.setViews(
            localTextureView,
            remoteTextureView,
            Constant.CALL_ANSWER,
            null,
            roomId,
            roomDesc
        )
    }


    /**
     * 更新texture
     */
    @Synchronized
    fun setTextureView(
        localTextureView: KDVideoTextureView?,
        remoteTextureView: KDVideoTextureView
    ) {
        // Passes null for both the role and the peer and -1 for the room, and omits the room
        // description argument that the other two overloads pass.
        callConnection.setViews(localTextureView, remoteTextureView, null, null, -1)
    }

    /**
     * 临时停止视频传输和播放
     */
    fun stopVideo() {
        callConnection.stopVideo()
    }

    /**
     * 恢复视频传输和播放
     */
    fun resumeVideoTransfer() {
        callConnection.startPlay()
    }

    /**
     * 启动小屏和本地视频
     */
    fun startFloatVideo(surfaceTexture: SurfaceTexture?) {
        callConnection.startFloatVideo(surfaceTexture)
    }

    /**
     * 接听电话
     */
    fun answerCall() {
        callConnection.answerCall()
    }


    fun switchVoiceCall() {
        callConnection.switchVoiceCall()
    }

    fun release() {
        endCall()
    }

    private fun endCall() {
        // Runs on KDClient's single worker thread, so the release happens off the caller's thread
        // and only after any task submitted earlier has finished.
        KDClient.instance.execute(object : Runnable {
            override fun run() {
                callConnection.release()
            }
        })
    }


    fun addCallStateChangeListener(listener: KDCallConnection.KDCallStateChangeListener?) {
        // A null listener is silently ignored and never registered.
        if (listener != null) {
            callConnection.addKDCallStateChangeListener(listener)
        }
    }
}
