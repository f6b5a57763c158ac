/*
 * Shows a one-to-one call screen for either an outgoing call (type "1") or an incoming call (type
 * "2"), filling in the peer's name and avatar from the launch bundle or from a user-card request.
 * onBundle builds a ChatLifeCycleListener from the screen's views and the call parameters and
 * registers it as a lifecycle observer. Every button handler in initViewClick forwards to that
 * listener, so onBundle must have run before any click or the lateinit property throws. initView
 * keeps the screen on over the lock screen and registers a broadcast receiver that onDestroy
 * unregisters. Shrinking to a floating window needs the overlay permission, which is requested
 * through a settings screen whose answer returns in onActivityResult.
 */
package com.velneren.chat.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.chat.client.KDClient
import com.mivivex.chat.view.CallChronometer
import com.mivivex.chat.view.CallFloatWindow
import com.mivivex.chat.view.KDVideoTextureView
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.base.Constant
import com.velneren.chat.http.ApiService
import com.velneren.chat.utils.GlideLoadImageUtils
import com.win.lib_net.net.RetrofitClient

import kotlinx.coroutines.launch

class ChatSingleActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    /**
     * The fully qualified class name, used as the log tag in onNewIntent and onActivityResult.
     */
    private val TAG = ChatSingleActivity::class.java.name
    private lateinit var msgReceiver: MsgReceiver
    private var platform = ""
    private var friendId: String? = null
    private var type = ""//1 发起视频  2 是 接通
    /**
     * Read from the bundle and passed unchanged to ChatLifeCycleListener.
     */
    private var callType = ""
    private var roomDesc=""

    /**
     * Stays 0 for outgoing calls, because room_id, platform and roomDesc are read only when type
     * is "2".
     */
    private var roomId = 0
    private lateinit var chatLifeCycleListener: ChatLifeCycleListener
    override fun getLayoutResId(): Int {
        return R.layout.activity_chat_single
    }

    override fun initData() {
    }

    override fun onBundle(bundle: Bundle) {
        // These casts throw if the key is missing or holds another type, so every launch must
        // supply type and callType as strings.
        type = bundle.get("type") as String
        friendId = bundle.getString("id")
        callType = bundle["callType"] as String
        if (type.equals("2")) {
            roomId = bundle["room_id"] as Int
            platform = bundle["platform"] as String
            roomDesc = bundle["roomDesc"] as String
            // The lookup runs in lifecycleScope, so it is cancelled with the activity. Because
            // friendId!!.toInt() sits inside the try, a null or non-numeric id becomes a null
            // result instead of a crash.
            lifecycleScope.launch {
                val apiService = RetrofitClient.getInstance().create(
                    ApiService::class.java
                )
                val result = try {
                    apiService.getUserCardInfo(
                        UserManager.getToken(),
                        friendId!!.toInt()
                    )
                } catch (e: Exception) {
                    null
                }
                // A null result (failed or thrown request) and a non-success code both reach the
                // else branch. That branch still shows the invitation panel, but without a name or
                // avatar.
                if (result?.code == Constant.CODESUCCESS) {
                    val info = result.data
                    val tv_name_hint = findViewById<TextView>(R.id.tv_name_hint)
                    // For a username "Ann", the hint reads as three lines: an empty line, "Ann ",
                    // then the invitation text.
                    tv_name_hint.text = "\n" + info.username + " \n邀请你进行视频通话"
                    // The same head image goes into both img_head and img_avatar, with 0 passed as
                    // the error image.
                    GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                        this@ChatSingleActivity,
                        info.head,
                        findViewById<ImageView>(R.id.img_head),
                        0
                    )
                    GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                        this@ChatSingleActivity,
                        info.head,
                        findViewById<ImageView>(R.id.img_avatar),
                        0
                    )
                    val tv_nickname = findViewById<TextView>(R.id.tv_nickname)
                    tv_nickname.text = info.username
                    val cons_chat_hint = findViewById<ConstraintLayout>(R.id.cons_chat_hint)
                    cons_chat_hint.visibility=View.VISIBLE
                }else{//查询不到对方基础信息
                    val cons_chat_hint = findViewById<ConstraintLayout>(R.id.cons_chat_hint)
                    cons_chat_hint.visibility=View.VISIBLE
                }
            }
        } else if (type.equals("1")) {
            // An outgoing call shows its own action panel and takes the name and avatar straight
            // from the bundle, with no network request.
            val cons_out_calling_action = findViewById<ConstraintLayout>(R.id.cons_out_calling_action)
            cons_out_calling_action.visibility = View.VISIBLE
            val nickname = bundle["nickname"] as String
            val avatar = bundle["avatar"] as String
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                this@ChatSingleActivity,
                avatar,
                findViewById<ImageView>(R.id.img_avatar),
                R.mipmap.ic_launcher
            )
            val tv_nickname = findViewById<TextView>(R.id.tv_nickname)
            tv_nickname.text = nickname
        }
        // Each panel and texture view is looked up here once and handed over, so later visibility
        // and video changes happen inside the listener.
        chatLifeCycleListener = ChatLifeCycleListener(
            this,
            findViewById<ImageView>(R.id.img_scale),
            findViewById<ImageView>(R.id.img_speaker),
            findViewById<ImageView>(R.id.img_voice_speaker),
            findViewById<ConstraintLayout>(R.id.cons_chat_voice),
            findViewById<CallChronometer>(R.id.chronometer),
            findViewById<KDVideoTextureView>(R.id.texture_local),
            findViewById<KDVideoTextureView>(R.id.texture_remote),
            findViewById<RelativeLayout>(R.id.rl_local),
            findViewById<RelativeLayout>(R.id.rl_remote),
            findViewById<ConstraintLayout>(R.id.cons_network_status),
            findViewById<ConstraintLayout>(R.id.cons_calling_action),
            findViewById<RelativeLayout>(R.id.rl_info),
            friendId, type, callType, platform, roomId,roomDesc, lifecycle
        )
        lifecycle.addObserver(chatLifeCycleListener)
    }

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 and above use the Activity methods; older versions fall back to the equivalent
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        doRegisterReceiver()
        initViewClick()
    }

    fun initViewClick(){
        findViewById<ConstraintLayout>(R.id.fl_reject).setOnClickListener {
            chatLifeCycleListener.rejectCall()
        }
        findViewById<ConstraintLayout>(R.id.fl_receive).setOnClickListener {
            chatLifeCycleListener.answerCall()
            val cons_chat_hint = findViewById<ConstraintLayout>(R.id.cons_chat_hint)
            cons_chat_hint.visibility=View.GONE
        }
        val buttonCancelCall = findViewById<Button>(R.id.btn_out_calling_hangup)
        buttonCancelCall.setOnClickListener {
            // The button is disabled before hangUp so that repeated taps on it do not reach the
            // listener again; the other two hang-up buttons do the same.
            buttonCancelCall.isEnabled = false
            chatLifeCycleListener.hangUp()
        }
        val buttonHangUp = findViewById<Button>(R.id.btn_calling_hangup)
        buttonHangUp.setOnClickListener {
            buttonHangUp.isEnabled = false
            chatLifeCycleListener.hangUp()
        }
        val buttonVideoHangUp = findViewById<Button>(R.id.btn_voice_calling_hangup)
        buttonVideoHangUp.setOnClickListener {
            buttonVideoHangUp.isEnabled = false
            ToastUtils.showShort("已挂断")
            chatLifeCycleListener.hangUp()
        }
        val img_switch_voice = findViewById<ImageView>(R.id.img_switch_voice)
        img_switch_voice.setOnClickListener {
            // After the switch, the voice panel is made visible and the voice speaker icon is
            // re-initialised through the listener.
            KDClient.instance.callManager().switchVoiceCall()
            val cons_chat_voice = findViewById<ConstraintLayout>(R.id.cons_chat_voice)
            cons_chat_voice.visibility = View.VISIBLE
            ToastUtils.showShort("已经切换为语音通话")
            chatLifeCycleListener.initVoiceSpeaker(findViewById<ImageView>(R.id.img_voice_speaker))
        }
        val img_voice_speaker = findViewById<ImageView>(R.id.img_voice_speaker)
        img_voice_speaker.setOnClickListener {
            // Both speaker icons share switchSpeaker, each passing itself so the listener can
            // update the tapped view.
            chatLifeCycleListener.switchSpeaker(img_voice_speaker)
        }
        val img_speaker = findViewById<ImageView>(R.id.img_speaker)
        img_speaker.setOnClickListener {
            chatLifeCycleListener.switchSpeaker(img_speaker)
        }
        val img_scale = findViewById<ImageView>(R.id.img_scale)
        img_scale.setOnClickListener {
            // 缩小为悬浮窗
            showFloatWindow()
        }
        val rl_local = findViewById<RelativeLayout>(R.id.rl_local)
        rl_local.setOnClickListener {
            // Tapping the local preview passes both containers and both texture views, letting
            // zoomOpera rearrange local and remote together.
            chatLifeCycleListener.zoomOpera(
                rl_local,
                findViewById<KDVideoTextureView>(R.id.texture_local),
                findViewById<RelativeLayout>(R.id.rl_remote),
                findViewById<KDVideoTextureView>(R.id.texture_remote)
            )
        }
    }

    /**
     * True while the overlay settings screen is pending, so further taps on img_scale do not open
     * it again until onActivityResult clears the flag.
     */
    private var requestOverlayPermission = false

    private fun showFloatWindow() {
        // Below API 23 there is no runtime overlay permission, so the floating window is shown
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                chatLifeCycleListener.makeShowFloatWindow()
            } else if (!requestOverlayPermission) {
                // If no activity handles the settings intent, startActivityForResult throws. The
                // flag is set only after a successful start, so a failed attempt leaves later taps
                // free to retry.
                try {
                    val intent: Intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    intent.setData(Uri.parse("package:$packageName"))
                    startActivityForResult(intent, REQUEST_CODE_OVERLAY_PERMISSION)
                    requestOverlayPermission = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            chatLifeCycleListener.makeShowFloatWindow()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Returning to this screen closes the floating window first, then takes back the remote
        // video.
        CallFloatWindow.getInstance(applicationContext).dismiss()

        //onNewIntent 将远端重新设置
        val texture_remote=findViewById<KDVideoTextureView>(R.id.texture_remote)
        // Removing and re-adding the remote texture makes it the last child of its parent, which
        // draws it above its siblings.
        val parent = texture_remote.getParent() as RelativeLayout
        parent.removeView(texture_remote)
        parent.addView(texture_remote)    //加载在最上层
        // The remote texture is handed back to the call manager, with null passed for the local
        // view.
        KDClient.instance.callManager().setTextureView(null,findViewById<KDVideoTextureView>(R.id.texture_remote))

        LogUtils.eTag(TAG,"onNewIntent")

    }

    companion object {
        /**
         * Ties the overlay settings request in showFloatWindow to its result in onActivityResult.
         */
        const val REQUEST_CODE_OVERLAY_PERMISSION = 6
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.i(TAG, "onActivityResult: ${requestCode}, result code: ${resultCode}")

        // Results for any other request code are ignored here.
        if (requestCode != REQUEST_CODE_OVERLAY_PERMISSION) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is cleared whatever the user chose, so the next tap on img_scale may ask
            // again if permission is still missing.
            requestOverlayPermission = false
            if (Settings.canDrawOverlays(this)) {
                chatLifeCycleListener.makeShowFloatWindow()
            } else {
                ToastUtils.showShort("当前App未被授予悬浮窗权限")
            }
        }
    }

    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private fun doRegisterReceiver() {
        msgReceiver = MsgReceiver()
        val intentFilter =
            IntentFilter(Constant.RECEIVER_FLITER)
        // Registered in initView and unregistered in onDestroy; the lateinit msgReceiver is only
        // set here, so onDestroy relies on initView having run.
        registerReceiver(msgReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(msgReceiver)
    }

    /**
     * super is not called, so the back key neither finishes the activity nor ends the call.
     */
    override fun onBackPressed() {

    }
}
