/*
 * Runs a group video call screen: it keeps the display awake and shown over the lock screen, turns
 * on the speakerphone, then starts a conference with an invite list or joins one by id, depending
 * on the "type" extra. Conference callbacks for members entering or leaving are posted as messages
 * to MyHandler, which calls back into the activity to add or remove a remote video view.
 * streamList and the children of the video root view are kept in the same order, so a peer's
 * position in the list is the index of its view, with the user's own view first.
 */
package com.velneren.chat.ui.chat

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.ViewDataBinding
import com.blankj.utilcode.util.ToastUtils
import com.aldavia.HbsCallSepClient
import com.aldavia.RtmpPlayerSdk
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.chat.client.KDClient
import com.mivivex.chat.client.KDConferenceConnection
import com.mivivex.chat.client.KDSepClientManager
import com.mivivex.chat.connection.DeviceBandwidthSampler
import com.mivivex.chat.utils.LogUtils
import com.mivivex.chat.view.KDGroupVideoTextureView
import com.mivivex.chat.view.KDVideoRootView
import com.velneren.chat.R
import java.lang.ref.WeakReference

class ChatGroupActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    private var invitePeerList: ArrayList<String>? = null  //需要邀请的成员

    lateinit var myHandler: MyHandler

    /**
     * Read from the "type" extra in initView. Any value other than 1 leaves conferenceId at -1 and
     * still takes the join branch of initLocalConferenceView.
     */
    var type = 1 // 1 发起通话  2 加入通话
    private var conferenceId = -1

    /**
     * Peer ids in the order their views were added to the video root view.
     * removeConferenceMemberView finds a view by this index.
     */
    val streamList = ArrayList<String>()


    companion object {
        const val MSG_CONFERENCE_MEMBER_ENTER = 1
        const val MSG_CONFERENCE_MEMBER_EXIT = 2

        // Sent only when starting a conference, together with the invite list.
        const val roomDesc = "{\"roomType\":\"group\",\"callType\":\"1\"}"
    }

    override fun getLayoutResId(): Int = R.layout.activity_chat_groups

    override fun initView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 and up use the activity methods; older versions need the matching window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        myHandler = MyHandler(this)


        var mAudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mAudioManager.isSpeakerphoneOn = true
        mAudioManager.mode = AudioManager.MODE_NORMAL

        // The extras must hold "type" as an Int, or this line throws.
        type = (intent.extras!!.get("type")) as Int
        if (type == 1) {
            invitePeerList = intent.extras!!.getSerializable("member") as ArrayList<String>
        } else if (type == 2) {
            conferenceId = intent.extras!!.get("id") as Int
        }




        KDClient.instance.conferenceManager().addConferenceListener(object :
            KDConferenceConnection.ConferenceClientListener {
            override fun onJoinConferenceResult(
                errCode: Int,
                errMsg: String?,
                roomId: Int,
                roomOwnerPeerId: String?
            ) {
                // Only when starting: the owner is the user, so the id takes index 0 to match the
                // local view added first.
                if (type == 1) { // 自己发起的会议 里面包含自己
                    streamList.add(roomOwnerPeerId!!)
                }
            }

            override fun onConferenceEnd() {
                ToastUtils.showLong("会议已结束")
                // Waits two seconds off the UI thread so the toast can be read, then finishes on
                // the UI thread.
                var thread = object : Thread() {
                    override fun run() {
                        super.run()
                        Thread.sleep(2000)
                        runOnUiThread {
                            finish()
                        }
                    }
                }
                thread.start()
            }


            override fun onEnterMember(peerId: String?) {
                // View changes go through myHandler, whose handleMessage runs on the looper of the
                // thread that built it in initView. The peer id must parse as an Int to fit arg1;
                // for example "1024" becomes 1024 and MyHandler turns it back into "1024".
                var message = Message()
                message.what = MSG_CONFERENCE_MEMBER_ENTER
                message.arg1 = peerId!!.toInt()
                myHandler.sendMessage(message)

            }

            override fun onExitMember(peerId: String?) {
                var message = Message()
                message.what = MSG_CONFERENCE_MEMBER_EXIT
                message.arg1 = peerId!!.toInt()
                myHandler.sendMessage(message)


            }

            override fun onConferenceMemberList(peers: java.util.ArrayList<HbsCallSepClient.Peer>?) {
                // Members already publishing get the same enter message as onEnterMember.
                if (peers != null && peers.size > 0) {
                    for (peer in peers) {
                        // A member not yet publishing gets its view with its publish (onEnterMember).
                        if (!peer.is_publishing) continue
                        var message = Message()
                        message.what = MSG_CONFERENCE_MEMBER_ENTER
                        message.arg1 = peer.peer_id.toInt()
                        myHandler.sendMessage(message)

                        LogUtils.e("onConferenceMemberList:${peer.peer_id}")
                    }
                }
                LogUtils.e("onConferenceMemberList:${peers!!.size}")
            }
        })


        // Must follow the reads of type, invitePeerList and conferenceId above, since it branches
        // on them.
        initLocalConferenceView()

        findViewById<ConstraintLayout>(R.id.cons_reject).setOnClickListener {

            finish()
        }


    }

    override fun initData() {
    }

    override fun onBundle(bundle: Bundle) {

    }

    override fun observer() {

    }


    /**
     * Adds the local view as the root view's first child, then hands it to the conference manager,
     * either to start a room with roomDesc and the invite list or to join conferenceId.
     */
    private fun initLocalConferenceView() {
        var localTextureView = KDGroupVideoTextureView(this)
        findViewById<KDVideoRootView>(R.id.video_root_view).addView(localTextureView)

        if (type == 1) { // 发起会议
            KDClient.instance.conferenceManager().setLocalTextureView(
                localTextureView,
                roomDesc,
                this.invitePeerList
            )
        } else {
            // Joining passes the conference id instead of a room description and invite list. The
            // local view is child 0 here too, so the user's own peer id holds index 0 in streamList.
            streamList.add(KDSepClientManager.instance.loginInfo.peerId)
            KDClient.instance.conferenceManager().setLocalTextureView(localTextureView, conferenceId)
        }

    }

    /**
     * Appends the id and its view together, keeping streamList and the root view's children
     * aligned, then subscribes the stream into that view. The player event callbacks do nothing.
     */
    private fun addConferenceMemberView(streamId: String) {
        var remoteTextureView = KDGroupVideoTextureView(this)

        streamList.add(streamId)
        findViewById<KDVideoRootView>(R.id.video_root_view).addView(remoteTextureView)
        ToastUtils.showShort("$streamId ： 用户加入会议")

        var eventListen = object : RtmpPlayerSdk.RtmpPlayerSdkEventListener {
            override fun OnRtmpPlayerFirstFrame(width: Int, height: Int) {
            }

            override fun OnRtmpPlayerNetworkSlow() {
            }

            override fun OnRtmpPlayerNetworkNormal() {
            }
        }

        KDClient.instance.conferenceManager().subscribe(streamId, remoteTextureView, eventListen)
    }


    private fun removeConferenceMemberView(streamId: String) {
        // The index must be read before the id is removed, because it is also the position of the
        // matching child view. Example: with streamList [own, 12, 34], when 12 leaves, index is 1,
        // the list becomes [own, 34] and child 1 is removed.
        var index = streamList.indexOf(streamId)

        streamList.remove(streamId)

        findViewById<KDVideoRootView>(R.id.video_root_view).removeView(
            findViewById<KDVideoRootView>(R.id.video_root_view).getChildAt(index)
        )
        KDClient.instance.conferenceManager().unsubscribe(streamId)
        ToastUtils.showShort("$streamId 用户离开会议")
    }

    /**
     * Holds the activity weakly so queued messages do not keep a destroyed activity alive; a
     * message that arrives after the activity is collected is ignored.
     */
    class MyHandler internal constructor ( activity: ChatGroupActivity) :
        Handler() {
        private val mActivity: WeakReference<ChatGroupActivity> =
            WeakReference<ChatGroupActivity>(activity)

        override fun handleMessage(msg: Message) {
            val activity = mActivity.get() ?: return

            if (msg.what == MSG_CONFERENCE_MEMBER_ENTER) {
                activity.addConferenceMemberView(msg.arg1.toString())
            } else if (msg.what == MSG_CONFERENCE_MEMBER_EXIT) {
                activity.removeConferenceMemberView(msg.arg1.toString())
            }


        }

    }

    override fun onDestroy() {
        // Drops every queued enter and exit message before the conference is released, so none of
        // them touches the views afterwards.
        myHandler.removeCallbacksAndMessages(null)

        KDClient.instance.conferenceManager().release()
        DeviceBandwidthSampler.getInstance().stopSampling()

        super.onDestroy()

    }

}
