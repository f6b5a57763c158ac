/*
 * Runs one audio or video call screen as a lifecycle observer of its host activity. In onCreate it
 * registers a call-state listener with the KDClient call manager. It then starts either an
 * outgoing dial tone (type "1") or the device ringtone, hands both texture views to the call
 * manager and arms a 60-second timeout. Call-state events either stop the tone on accept or lead
 * to finishActivity, which tears down audio, the handler, the float window and the call manager
 * before opening MainAppActivity. onCreate must run before any speaker method, because
 * audioManager is only assigned there.
 */
package com.velneren.chat.ui.chat

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.content.Intent
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.SoundPool
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.chat.client.KDCallConnection
import com.mivivex.chat.client.KDClient
import com.mivivex.chat.view.CallFloatWindow
import com.mivivex.chat.view.KDVideoTextureView
import com.velneren.chat.R
import com.velneren.chat.base.MyApplication
import com.velneren.chat.ui.MainAppActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * type "1" selects the outgoing path, which uses friendId and a room description picked by
 * callType. Any other type is treated as incoming and uses roomId and roomDesc as given.
 */
class ChatLifeCycleListener(private val context: AppCompatActivity, private val imgSmall: ImageView, private val imgSpeaker: ImageView,
                            private val imgVoiceSpeaker: ImageView, private val consVoice: ConstraintLayout, private val chronometer: Chronometer,
                            private val texturePush: KDVideoTextureView, private val texturePlay: KDVideoTextureView, private val rl_local: RelativeLayout,
                            private val rl_remote: RelativeLayout, private val consNetWorkStatus: ConstraintLayout, private val consCallingAction: ConstraintLayout,
                            private val rlSmall: RelativeLayout, private val friendId: String?, private val type: String, private val callType: String, private val platform: String,
                            private val roomId: Int, private val roomDesc: String, private val lifeCycle: Lifecycle) : DefaultLifecycleObserver {
    //SoundPool管理拨号音效
    private lateinit var soundPool: SoundPool

    //拨号音效加载后返回的ID
    private var outgoing: Int = 0

    //SoundPool返回的StreamID，可以通过该ID暂停、恢复、停止播放
    private var streamID: Int = -1

    /**
     * Mirrors the speaker icon. openSpeakerOn sets it to true and closeSpeakerOn sets it to false;
     * switchSpeaker and initVoiceSpeaker read it to choose what to do.
     */
    var isSpeaker = false

    private lateinit var audioManager: AudioManager

    private lateinit var ringTone: Ringtone

    /**
     * Both surfaces come from onCallStateSurface, and zoomOpera does nothing until both are
     * non-null.
     */
    private var playerSurfaceTexture: SurfaceTexture? = null

    private var previewSurfaceTexture: SurfaceTexture? = null

    companion object {
        const val roomDesc1 = "{\"roomType\":\"single\",\"callType\":\"1\"}"
        const val roomDesc2 = "{\"roomType\":\"single\",\"callType\":\"2\"}"
        /**
         * 60 * 1000 = 60000 ms, after which timeoutHangup fires unless something has removed it.
         */
        const val MAKE_CALL_TIMEOUT = 60 * 1000L
        const val MSG_CALL_END: Int = 4
        const val MSG_NET_SPEED: Int = 5
    }

    /**
     * True while each texture view sits in its starting parent; every successful zoomOpera call
     * flips it.
     */
    private var mZoomSate = true

    /**
     * The call is not ended here directly. The runnable posts MSG_CALL_END so that mHandler both
     * finishes the call and, on the outgoing path, shows the not-answered toast.
     */
    var timeoutHangup = Runnable {
        mHandler.sendEmptyMessage(MSG_CALL_END)
    }



    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        //设置状态改变监听
        KDClient.instance.callManager()
            .addCallStateChangeListener(object : KDCallConnection.KDCallStateChangeListener {
                override fun onCallStateChanged(callState: KDCallConnection.CallState) {
                    when (callState) {
                        KDCallConnection.CallState.REJECTED ->{
                            try {
                                ToastUtils.showShort("通话已拒绝.")
                                finishActivity()
                            }catch (e:Exception) {
                                ToastUtils.showShort("通话已拒绝.")
                                finishActivity()
                            }
                        }
                        // Accepting cancels the timeout, forces the speaker on and stops the dial
                        // tone. The isInitialized check is needed because soundPool exists only on
                        // the outgoing path.
                        KDCallConnection.CallState.ACCEPTED -> {
                            mHandler.removeCallbacks(timeoutHangup)
                            isSpeaker=true
                            openSpeakerOn(imgSpeaker)
                            if (this@ChatLifeCycleListener::soundPool.isInitialized) {
                                soundPool.stop(streamID)
                            }
                        }
                        KDCallConnection.CallState.HANGUP ->{
                            try {
                                ToastUtils.showShort("通话已结束.")
                                finishActivity()
                            }catch (e:Exception) {
                                ToastUtils.showShort("通话已结束.")
                                finishActivity()
                            }
                        }
                        // CANCEL and END finish the call like the other terminal states; any state
                        // not listed here is ignored.
                        KDCallConnection.CallState.CANCEL -> {
                            ToastUtils.showShort("对方已取消，聊天结束")
                            finishActivity()
                        }
                        KDCallConnection.CallState.END -> {
                            ToastUtils.showShort("通话已结束")
                            finishActivity()
                        }
                        else -> {
                        }
                    }
                }

                override fun onCallStateSurface(
                    localSurface: SurfaceTexture?,
                    remoteSurface: SurfaceTexture?
                ) {
                    // The surfaces are stored before initPreview so that zoomOpera can later
                    // reattach them to the texture views.
                    previewSurfaceTexture = localSurface
                    playerSurfaceTexture = remoteSurface
                    initPreview()
                }

                override fun onCallStateNetworkSlow() {
                    ToastUtils.showShort("当前网络不稳定,实时降码待处理...")
                }

                override fun onFromPeerSetVideo(
                    friendPeerId: String?,
                    isVideoDisable: Boolean,
                    setVideoBitrate: Int
                ) {
                }

                // When the peer switches to voice, the voice panel is shown and its speaker icon
                // is synced to the current isSpeaker value.
                override fun onSwitchVoice() {
                    consVoice.visibility = View.VISIBLE
                    initVoiceSpeaker(imgVoiceSpeaker)
                    ToastUtils.showShort("对方已经切换为语音通话")
                }

            })
        if (type == "1") {
            // 播放拨打电话音效,默认扬声器
            soundPool = SoundPool(1, AudioManager.STREAM_RING, 0)
            outgoing = soundPool.load(context, R.raw.call_out_going, 1)
            // streamID stays -1 until this runnable runs 300 ms later. SoundPool.load is
            // asynchronous, so the delay gives the sample time to load before play is called.
            mHandler.postDelayed(Runnable {
                streamID = playMakeCallSounds() //延迟播放铃声
            }, 300)
            // Any callType other than "1", not just "2", gets roomDesc2.
            KDClient.instance.callManager()
                .setTextureView(texturePush, texturePlay, friendId, if (callType == "1") roomDesc1 else roomDesc2)
        } else {
            val uri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            audioManager.mode = AudioManager.MODE_RINGTONE
            ringTone = RingtoneManager.getRingtone(context, uri)
            ringTone.play()
            KDClient.instance.callManager().setTextureView(texturePush, texturePlay, roomId, roomDesc)
        }
        // Removing before posting keeps only one pending timeout. Both paths arm it, so an
        // unanswered incoming call also ends after 60 s.
        mHandler.removeCallbacks(timeoutHangup)
        mHandler.postDelayed(timeoutHangup, MAKE_CALL_TIMEOUT)
    }

    /**
     * The ringtone is initialized only on the incoming path, hence the check. The timeout is
     * cleared after answering so the call is not ended at 60 s.
     */
    fun answerCall() {
        if (this::ringTone.isInitialized && ringTone.isPlaying) {
            ringTone.stop()
        }
        isSpeaker =true
        openSpeakerOn(imgSpeaker)
        KDClient.instance.callManager().answerCall()
        mHandler.removeCallbacks(timeoutHangup)
    }

    /**
     * rejectCall and hangUp do the same thing. Ending the call with the call manager happens
     * inside finishActivity through release().
     */
    fun rejectCall() {
        ToastUtils.showShort("已挂断")
        finishActivity()
    }

    fun hangUp() {
        ToastUtils.showShort("已挂断")
        finishActivity()
    }

    fun makeShowFloatWindow() {
        CallFloatWindow.getInstance(context).init(context)
        CallFloatWindow.getInstance(context).showFloat()
        // Passing false moves the task back only when this activity is the root of its task,
        // leaving the float window in front.
        context.moveTaskToBack(false)
    }

    private fun initPreview() {
        // The coroutine runs the view changes on the main dispatcher and is tied to lifeCycle, so
        // it is cancelled once the owner is destroyed.
        lifeCycle.coroutineScope.launch(Dispatchers.Main) {
            consNetWorkStatus.visibility = View.VISIBLE
            consCallingAction.visibility = View.VISIBLE
            rlSmall.visibility = View.VISIBLE
            // The local preview becomes a 96x128 dp box pinned top-right. The 25 margins are raw
            // pixels, not dp.
            val defaultLocalWidth = SizeUtils.dp2px(96.0F)
            val defaultLocalHeight = SizeUtils.dp2px(128.0F)
            val params = RelativeLayout.LayoutParams(defaultLocalWidth, defaultLocalHeight)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.setMargins(0, 25, 25, 0)
            rl_local.layoutParams = params
            val transform = Matrix()
            // An identity scale clears any transform left on the preview view.
            transform.setScale(1f, 1f)
            texturePush.setTransform(transform)
            imgSmall.visibility = View.VISIBLE
            chronometer.visibility = View.VISIBLE
            // Setting base to now makes the timer count from 00:00 at the moment the surfaces
            // arrive.
            chronometer.base =SystemClock.elapsedRealtime()
            chronometer.start()
        }
    }

    /**
     * Detaches both views from their current parents, then reattaches them crosswise when
     * mZoomSate is true and back to their own parents when it is false. For example, the first
     * call moves afterView into beforeParentView, and the second call restores it.
     */
    fun zoomOpera(beforeParentView: RelativeLayout, beforeView:KDVideoTextureView, afterParentView: RelativeLayout, afterView:KDVideoTextureView) {
        if (previewSurfaceTexture != null && playerSurfaceTexture != null) {
            val bParentView = beforeView.parent as RelativeLayout
            val fParentView = afterView.parent as RelativeLayout
            bParentView.removeView(beforeView)
            fParentView.removeView(afterView)
            //其中的一方已经走了onSurfaceTextureDestroyed 所以得重新渲染
            texturePush.surfaceTexture = previewSurfaceTexture
            texturePlay.surfaceTexture = playerSurfaceTexture
            if (mZoomSate) {
                beforeParentView.addView(afterView)
                afterParentView.addView(beforeView)
            } else {
                beforeParentView.addView(beforeView)
                afterParentView.addView(afterView)
            }
            mZoomSate = !mZoomSate
        }
    }

    /**
     * Plays the loaded sample at 0.3 volume on both channels, looping forever (loop -1) until
     * stopped. Returns -1 if anything throws.
     */
    private fun playMakeCallSounds(): Int {
        var streamId = -1
        try {
            audioManager.mode = AudioManager.MODE_RINGTONE
            audioManager.isSpeakerphoneOn = true
            streamId = soundPool.play(outgoing, 0.3f, 0.3f, 1, -1, 1.0f)
        } catch (e: Exception) {
        }
        return streamId
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this listener, so
     * timeouts and delayed tones run on that thread.
     */
    private val mHandler: Handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_CALL_END) {
                finishActivity()
                // Only outgoing calls show the not-answered toast; an incoming timeout ends the
                // call silently.
                if(type == "1") {
                    ToastUtils.showShort("对方未接听")
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Toggles the speaker based on isSpeaker. initVoiceSpeaker below reapplies the current state
     * instead of flipping it.
     */
    fun  switchSpeaker(res:ImageView) {
        if (isSpeaker) {
            closeSpeakerOn(res)
        } else {
            openSpeakerOn(res)
        }
    }

    fun  initVoiceSpeaker(res:ImageView) {
        if (!isSpeaker) {
            closeSpeakerOn(res)
        } else {
            openSpeakerOn(res)
        }
    }

    fun openSpeakerOn(res:ImageView) {
        try {
            // AudioManager is touched only when the speakerphone state actually changes. The icon,
            // flag and toast are updated regardless, and the toast shows the state read back from
            // AudioManager.
            if (!audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = true
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        } catch (e: Exception) {
        }
        res.setImageResource(R.drawable.icon_video_speaker_unnormal)
        isSpeaker = true
        ToastUtils.showShort("扬声器状态：" + audioManager.isSpeakerphoneOn)
    }

    fun closeSpeakerOn(res:ImageView) {
        try {
            if (audioManager.isSpeakerphoneOn) {
                audioManager.isSpeakerphoneOn = false
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            }
        } catch (e: Exception) {
        }
        ToastUtils.showShort("扬声器状态：" + audioManager.isSpeakerphoneOn)
        res.setImageResource(R.drawable.icon_video_speaker_normal)
        isSpeaker = false
    }

    /**
     * The order matters. Timers and tones stop first, then the audio route is reset to normal,
     * then pending handler work is cleared so the timeout cannot finish a second time. After that
     * the float window is dismissed and the call manager released, and finally MainAppActivity is
     * started through KDClient.execute.
     */
    private fun finishActivity() {
        chronometer.stop()
        if (this::ringTone.isInitialized && ringTone.isPlaying) {
            ringTone.stop()
        }
        // The pool is released after stopping, so the dial tone cannot be replayed.
        if (this::soundPool.isInitialized) {
            soundPool.stop(streamID)
            soundPool.release()
        }
        audioManager.mode = AudioManager.MODE_NORMAL;
        audioManager.isSpeakerphoneOn = false;
        audioManager.isMicrophoneMute = false;
        mHandler.removeCallbacks(timeoutHangup)
        // Passing null clears every pending callback and message, including the delayed dial-tone
        // runnable and any queued MSG_CALL_END.
        mHandler.removeCallbacksAndMessages(null)
        CallFloatWindow.getInstance(MyApplication.getApplicationContext()!!).dismiss()
        KDClient.instance.callManager().release()
        KDClient.instance.execute{
            val finishIntent = Intent(context, MainAppActivity::class.java)
            context.startActivity(finishIntent)
            context.finish()
        }
    }
}
