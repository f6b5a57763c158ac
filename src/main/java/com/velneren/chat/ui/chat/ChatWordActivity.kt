/*
 * Shows one conversation, either one-to-one (type 1) or a group (type 2), and keeps it current
 * from two sources. History comes page by page through the view model's chatRecordLiveData, and
 * each older page is put in front of the list. Live socket messages arrive as app-local broadcasts
 * to MsgReceiver, are filtered by chatType and by room or group id, and are appended through
 * updateChatRecord. Both paths set layoutType from the sender and the message type so
 * ChatWordAdapter can pick a row layout. onBundle or onNewIntent must set id, type, roomId and
 * roomType before queryChatRecord runs, and the observer needs the adapter and layoutManager from
 * initData when a result arrives.
 */
package com.velneren.chat.ui.chat

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.mivivex.chat.client.KDClient
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.adapter.ChatWordAdapter
import com.velneren.chat.base.Constant
import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.http.ServerData
import com.velneren.chat.socket.SocketUtil
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.mivivex.base.widget.ClickImageView
import com.velneren.chat.view.voicerecordview.EaseChatRowVoicePlayer
import com.velneren.chat.view.voicerecordview.EaseVoiceRecorderView
import com.win.lib_net.model.NetResult
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatWordActivity : BaseActivity<ChatViewModel, ViewDataBinding>() {

    /**
     * Values of the "from" extra: FROM_CARD reads card_id and makes successful history loads send
     * that card, FROM_SPACE_INFO reads is_friend into roomType, and FROM_CHAT reads neither.
     */
    companion object {
        const val FROM_CARD = "card"
        const val FROM_SPACE_INFO = "space_info"
        const val FROM_CHAT = "chat"
    }
    //当前聊天列表房间id
    private var roomId = 0;
    //1：个人，2：群聊
    var type = 0;//type = 2时 id即为gid，type = 1时，id即为好友聊天对象id

    /**
     * Read only when from is FROM_CARD; otherwise it keeps whatever value it already had.
     */
    var cardId = 0;//自己的名片id

    private lateinit var videoDialog: CommonDialog
    private lateinit var msgReceiver: MsgReceiver

    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    lateinit var layoutManager: LinearLayoutManager

    lateinit var chatWordAdapter: ChatWordAdapter
    /**
     * Backing list shared by the adapter and both loaders; it stays oldest first because history
     * pages are inserted at index 0 and live messages are appended.
     */
    var chatWordList = ArrayList<ChatWordInfo>()

    /**
     * Replaced wholesale on each successful group member result.
     */
    private var memberList = ArrayList<FriendInfo>()

    /**
     * Derived from type: CHAT for 1, GROUP_CHAT for any other value; MsgReceiver drops broadcasts
     * of any other message type.
     */
    private var chatType = ""//socket监听的消息type

    private var nickname = ""//目标聊天对象昵称
    //目标聊天对象id
    var id = 0

    /**
     * Logged-in user's id, compared with each message's sender id to tell own rows from others.
     */
    @JvmField var userId = 0

    /**
     * One-based history page; pull-to-refresh raises it before loading and a failed load lowers it
     * again.
     */
    var page = 1

    /**
     * Server path returned by the upload, sent as the content of a type "2" message.
     */
    private var audioPath = ""

    var localAudioPath = ""

    /**
     * Set when any type-3 message arrives live; while it is false and from is FROM_CARD, every
     * successful history load sends the card again.
     */
    var isSendCard = false

    var from = "";

    private lateinit var voicePlayer:EaseChatRowVoicePlayer

    /**
     * Reset to 1 for each new intent and set to 2 only when opened from space info with is_friend
     * other than 1; passed to history queries and to text and voice sends.
     */
    private var roomType = 1; // 1: 单聊 2陌生人距离

    override fun getLayoutResId(): Int = R.layout.activity_chat_word

    /**
     * The casts throw when from, id, room_id, type or nickname is missing or of another type, so
     * every caller must supply them.
     */
    override fun onBundle(bundle: Bundle) {
        isSendCard = false

        from = bundle.get("from") as String
        //目标聊天对象id
        id = bundle.get("id") as Int
        //从单聊聊天列表进来，需知道上一级页面的聊天列表中的房间id
        roomId = bundle.get("room_id") as Int
        type = bundle.get("type") as Int
        nickname = bundle.get("nickname") as String
        findViewById<TextView>(R.id.toolbar_title).text = nickname

        chatType = if (type == 1) {
            Constant.CHAT
        } else {
            Constant.GROUP_CHAT
        }

        // One-to-one chats are marked read by room id, groups by group id; any other type marks
        // nothing.
        if (type == 1) {
            SocketUtil.markAllMessagesAsRead(roomId, type)
        } else if (type == 2) {
            SocketUtil.markAllMessagesAsRead(id, type)
        }

        if (from != FROM_CHAT) {
            if (from == FROM_CARD) {
                cardId = bundle.get("card_id") as Int
            } else if (from == FROM_SPACE_INFO) {
                val isFriend = bundle.get("is_friend") as Int
                roomType = if (isFriend == 1) {
                    1
                } else {
                    2
                }
            }
        }

        chatWordList.clear()
        // 读取聊天记录展示在界面
        queryChatRecord()
    }

    /**
     * Repeats onBundle's setup when this instance is reused for another conversation; page and
     * roomType are reset here, while cardId changes only when from is FROM_CARD.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val bundle = intent?.extras
        if (bundle != null) {
            isSendCard = false
            page = 1
            roomType = 1
            // 目标聊天对象id
            id = bundle.get("id") as Int
            //从单聊聊天列表进来，需要上一级页面的聊天列表中的房间id
            roomId = bundle.get("room_id") as Int
            type = bundle.get("type") as Int
            nickname = bundle.get("nickname") as String
            findViewById<TextView>(R.id.toolbar_title).text = nickname

            chatType = if (type == 1) {
                Constant.CHAT
            } else {
                Constant.GROUP_CHAT
            }
            if (type == 1) {
                SocketUtil.markAllMessagesAsRead(roomId, type)
            } else if (type == 2) {
                SocketUtil.markAllMessagesAsRead(id, type)
            }

            from = bundle.get("from") as String
            if (from != FROM_CHAT) {
                if (from == FROM_CARD) {
                    cardId = bundle.get("card_id") as Int
                } else if (from == FROM_SPACE_INFO) {
                    val isFriend = bundle.get("is_friend") as Int
                    roomType = if (isFriend == 1) {
                        1
                    } else {
                        2
                    }
                }
            }

            // Needed because the observer prepends: without clearing, the previous conversation's
            // rows would stay after the new page.
            chatWordList.clear()
            // 读取聊天记录展示在界面
            queryChatRecord()
        }
    }

    /**
     * The !! throws when no login info exists; voicePlayer and msgReceiver set here are also
     * required by onDestroy.
     */
    override fun initData() {
        voicePlayer = EaseChatRowVoicePlayer.getInstance(application)
        doRegisterReceiver()

        val userInfo = UserManager.getLoginInfo()!!
        userId = userInfo.user_id

        chatWordAdapter = ChatWordAdapter(chatWordList)
        layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.rv_chat_word)?.let {
            it.layoutManager = layoutManager
            it.adapter = chatWordAdapter
        }

        chatWordAdapter.setOnItemChildClickListener { adapter, view, position ->
            // 点击播放语音
            if (view.id == R.id.img_audio_play) {
                // A tap while any clip is playing only stops playback and the tapped row's
                // animation; it does not start the tapped clip.
                if (voicePlayer.isPlaying) {
                    voicePlayer.stop();
                    chatWordAdapter.stopVoicePlayAnimation((view as ImageView),chatWordList[position].layoutType);
                }else {
                    playVoice(chatWordList[position],(view as ImageView),chatWordList[position].layoutType);
                    // 开始播放动画
                    chatWordAdapter.startVoicePlayAnimation(view,chatWordList[position].layoutType);
                }
            }else if (view.id == R.id.img_other_avatar) {// 点击区域进入用户名片
                val bundle = Bundle();
                // Avatar taps open the sender's profile, while card rows open the profile of the
                // card's id.
                bundle.putInt("id", chatWordList[position].send_id)
                val intent = Intent(this@ChatWordActivity, SpacePersonalInfoActivity::class.java).apply {
                    putExtras(bundle)
                }
                startActivity(intent)
            } else if (view.id == R.id.cons_card_root) {  // 点击区域进入用户名片
                val bundle = Bundle();
                bundle.putInt("id", chatWordList[position].card_id)
                val intent = Intent(this@ChatWordActivity, SpacePersonalInfoActivity::class.java).apply {
                    putExtras(bundle)
                }
                startActivity(intent)
            }
        }

        initView()
        checkPermission()
    }

    override fun initView() {
        val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        //控制下拉刷新被识别的距离
        swipeRefresh.setDistanceToTriggerSync(300)
        // The spinner is cleared only in the chatRecord observer, after each load.
        swipeRefresh.isRefreshing = true
        //设置下拉刷新监听
        swipeRefresh.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // Incrementing first makes the request ask for the next older page; the observer
                // undoes the increment when the load fails.
                page += 1
                // 读取聊天记录展示在界面
                queryChatRecord()
            }
        });

        findViewById<ConstraintLayout>(R.id.cons_word).setOnClickListener {
            layoutManager.scrollToPositionWithOffset(chatWordList.size - 1, 0)
            KeyboardUtils.showSoftInput(findViewById(R.id.et_word));
        }

        //返回
        findViewById<ClickImageView>(R.id.icon_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.img_right).apply {
            setImageResource(R.mipmap.drop_down)
            visibility = View.VISIBLE
            //查看详情
            setOnClickListener {
                val bundle = Bundle();
                bundle.putInt("id", this@ChatWordActivity.id)
                // Single chats open the peer's profile, group chats open the group details with
                // its name; other type values do nothing.
                if (type == 1) {
                    val intent = Intent(this@ChatWordActivity, SpacePersonalInfoActivity::class.java).apply {
                        putExtras(bundle)
                    }
                    startActivity(intent)
                } else if (type == 2) {
                    bundle.putString("group_name", nickname)
                    val intent = Intent(this@ChatWordActivity, ChatGroupDetailsActivity::class.java).apply {
                        putExtras(bundle)
                    }
                    startActivity(intent)
                }
            }
        }

        findViewById<EditText>(R.id.et_word).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                // The send button shows only while the box holds text.
                if (text.length > 0) {
                    findViewById<Button>(R.id.btn_send).visibility = View.VISIBLE
                } else {
                    findViewById<Button>(R.id.btn_send).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<ImageView>(R.id.img_make_voice).setOnClickListener {
            // Entering voice mode shows the press-to-talk label and hides the send button; leaving
            // it hides the label again.
            canVoice = !canVoice;
            if(canVoice) {
                findViewById<TextView>(R.id.tv_voice).visibility = View.VISIBLE
                findViewById<Button>(R.id.btn_send).visibility = View.GONE
                findViewById<ImageView>(R.id.img_make_voice).setImageResource(R.drawable.chat_keyboard)
            }else {
                findViewById<ImageView>(R.id.img_make_voice).setImageResource(R.drawable.chat_voice)
                findViewById<TextView>(R.id.tv_voice).visibility = View.GONE
            }

        }

        findViewById<Button>(R.id.btn_send).setOnClickListener {
            val inputWord = findViewById<EditText>(R.id.et_word)
            // Whitespace-only input is rejected; the trimmed text goes out as message type "1",
            // and the box is cleared only when sendMessage returns true, so a failed send keeps
            // the text.
            if (inputWord.text.trim().length > 0) {
                val toText = findViewById<EditText>(R.id.et_word).text.toString();
                if (SocketUtil.sendMessage(id, toText.trim(), "1", type, roomType)) {
                    findViewById<EditText>(R.id.et_word).editableText.clear();
                }else{
                    ToastUtils.showShort("消息发送失败");
                }
            } else {
                ToastUtils.showShort("请先填写内容.")
            }
        }

        //弹出对话框
        findViewById<ImageView>(R.id.img_make_video).setOnClickListener {
            //创建实例以及加载布局
            chatDialog()

            findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
                finish()
            }
        }
    }

    override fun onEventMainThread(center: EventCenter<*>?) {
        super.onEventMainThread(center)
        // Event code EXIT_GROUP closes this screen.
        if (center?.eventCode == EventConstant.EXIT_GROUP) {
            finish()
        }
    }

    override fun observer() {

        // Any emission closes the screen, whatever its content.
        mViewModel.exitGroupLiveData.observe(this, Observer {
            finish()
        });
        mViewModel.chatRecordLiveData.observe(this, Observer {
            if (it is NetResult.Success) {
                //先拉取消息
                val data = it.data.sortedBy {
                    it.create_time
                }

                val total = it.count
                // Rows with send_id 0 are left out of the comparison with the server's count,
                // which runs before the new page is added. Example: 30 rows, 2 with send_id 0,
                // count 28, page 3, so the toast shows, yet the page is still prepended.
                val sysCount = chatWordList.filter { it.send_id == 0 }.count()
                if (page > 1) {
                    if (chatWordList.size - sysCount == total) {
                        ToastUtils.showShort("没有更多的消息了")
                    }
                }

                chatWordList.addAll(0, data)
                //设置布局类型
                for (it in chatWordList) {
                    if (it.send_id == userId) {
                        when (it.type) {
                            1 -> it.layoutType = 1
                            2 -> it.layoutType = 2
                            3 -> {
                                it.layoutType = 6
                            }
                        }
                    } else if (it.send_id == 0) {
                        it.layoutType = 0
                    } else {
                        when (it.type) {
                            1 -> it.layoutType = 3
                            2 -> it.layoutType = 4
                            3 -> it.layoutType = 5
                        }
                    }
                }

                chatWordAdapter.notifyDataSetChanged()

                // Repeats on each successful load until a card message comes back over the socket
                // and sets isSendCard, so a pull before that sends the card again.
                if (from == FROM_CARD && !isSendCard) {
                    //有名片信息
                    SocketUtil.sendCardMessage(id, cardId, type)
                }

                // Page 1 jumps to the newest row. Older pages scroll to size - 1 - 15 * (page -
                // 1), offset 10; e.g. page 2 with 30 rows gives 14, the last row of the page just
                // inserted.
                if (page == 1) {
                    layoutManager.scrollToPositionWithOffset(chatWordList.size - 1, 0)
                } else {
                    layoutManager.scrollToPositionWithOffset(chatWordList.size - 1 - page*15 + 15, 10)
                }

                // The 500 ms pause keeps the spinner up briefly after the list updates;
                // lifecycleScope cancels the coroutine if the activity is destroyed first.
                lifecycleScope.launch {
                    withContext(Dispatchers.Main) {
                        delay(500)
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                    }
                }
            } else {
                // A failed page is not counted, so the next pull asks for it again.
                page -= 1
                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
            }
        })

        //群成员
        mViewModel.groupMemberLiveData.observe(this, Observer {
            if (it is NetResult.Success) {
                memberList.clear()
                memberList.addAll(it.data)
            }
        })

        // A non-null upload result supplies the server path, sent as message type "2"; success
        // also clears any text typed meanwhile.
        mViewModel.uploadAudioLiveData.observe(this, Observer {
            if (it != null) {
                audioPath = it.path

                if (SocketUtil.sendMessage(id, audioPath, "2", type, roomType)) {
                    findViewById<EditText>(R.id.et_word).editableText.clear()
                }else {
                    ToastUtils.showShort("语音发送失败");
                }
            }
        })
    }

    /**
     * 查询历史聊天记录
     * */
    private fun  queryChatRecord(){
        val map = HashMap<String, Any>(1)
        if (type == 1) {
            map["friend_id"] = id
        } else {
            map["group_id"] = id
        }

        map["page"] = page
        map["limit"] = 15

        // The view model gets id, page, type and roomType; the result comes back through
        // chatRecordLiveData, where page decides the scroll target and the no-more toast.
        mViewModel.queryChatRecord(id, page, type, roomType);
    }

    internal fun uploadAudio(path: String) {
        // The result returns through uploadAudioLiveData, whose observer sends the path.
        mViewModel.uploadAudio(path)
    }

    private fun exitRoom() {
        mViewModel.exitRoom(id, type);
    }

    private fun queryMember() {
        val map = HashMap<String, Int>(1)
        map["group_id"] = id
        mViewModel.queryGroupMember(map);
    }

    /**
     * 播放语音
     * */
    private fun playVoice(info:ChatWordInfo, view:ImageView, type:Int) {
        // type is the row's layoutType, passed on so the adapter stops the matching animation when
        // playback completes.
        voicePlayer.play(info, MediaPlayer.OnCompletionListener {
            chatWordAdapter.stopVoicePlayAnimation(view,type)
        })
    }

    //申请麦克风以及sd卡文件读写权限
    private fun checkPermission() {
        // Below Android M no runtime request is made and press-to-talk uses
        // VoiceRecordToastCallback; from M on the touch handler is attached only once the
        // permission listener reports a grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            findViewById<TextView>(R.id.tv_voice).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    return findViewById<EaseVoiceRecorderView>(R.id.voice_recorder).onPressToSpeakBtnTouch(v, event, VoiceRecordToastCallback)
                }
            })
            return;
        }
        PermissionsUtil.requestPermission(this, object : PermissionListener {
            override fun permissionGranted(permission: Array<out String>) {
                findViewById<TextView>(R.id.tv_voice).setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                        return this@ChatWordActivity.findViewById<EaseVoiceRecorderView>(R.id.voice_recorder).onPressToSpeakBtnTouch(v, event, object : EaseVoiceRecorderView.EaseVoiceRecorderCallback {
                            override fun onVoiceRecordComplete(voiceFilePath: String, voiceTimeLength: Int) {
                                // The recorded file is uploaded, and its local path is kept in
                                // localAudioPath.
                                uploadAudio(voiceFilePath);
                                localAudioPath = voiceFilePath;
                            }

                        })
                    }
                })
            }

            // After a denial tv_voice has no touch listener, so holding it records nothing.
            override fun permissionDenied(permission: Array<out String>) {
                ToastUtils.showShort("授权失败...")
            }
        }, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * True while the press-to-talk label replaces the text input.
     */
    private var canVoice = false;

    /***
     * 弹出对话框
     */

    internal fun chatDialog() {
        //创建弹窗
        videoDialog = CommonDialog.Builder(this)
            .setView(R.layout.layout_chat_select_bottom_sheet_dialog)
            .setCancelable(true)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
            .setOnClickListener(R.id.tv_audio_chat, View.OnClickListener {
                // While KDClient.instance.isVideo is true the option starts nothing, but the
                // dialog is still dismissed.
                if (!KDClient.instance.isVideo) {
                    when(type) {
                        1 -> {
                            val bundle = Bundle();
                            bundle.putString("type", "1")
                            // callType "1" is video and "2" is voice. Groups go to the member
                            // picker instead, which gets no call type.
                            bundle.putString("callType", "2")
                            // The single-call screen takes id as a string, while the group member
                            // screen gets it as an Int.
                            bundle.putString("id", id.toString())
                            bundle.putString("platform", "android")
                            bundle.putString("nickname", nickname)
                            bundle.putString("avatar", "")
                            val intent = Intent(this@ChatWordActivity, ChatSingleActivity::class.java).apply {
                                putExtras(bundle)
                            }
                            startActivity(intent)
                        }
                        2 -> {
                            val bundle = Bundle();
                            bundle.putInt("id", id)
                            bundle.putString("platform", "android")
                            val intent = Intent(this@ChatWordActivity, ChatGroupMemberActivity::class.java).apply {
                                putExtras(bundle)
                            }
                            startActivity(intent)
                        }
                    }
                }
                videoDialog.dismiss()
            })
            .setOnClickListener(R.id.tv_video_chat, View.OnClickListener {
                if (!KDClient.instance.isVideo) {
                    when(type) {
                        1 -> {
                            val bundle = Bundle();
                            bundle.putString("type", "1")
                            bundle.putString("callType", "1")
                            bundle.putString("id", id.toString())
                            bundle.putString("platform", "android")
                            bundle.putString("nickname", nickname)
                            bundle.putString("avatar", "")
                            val intent = Intent(this@ChatWordActivity, ChatSingleActivity::class.java).apply {
                                putExtras(bundle)
                            }
                            startActivity(intent)
                        }
                        2 -> {
                            val bundle = Bundle();
                            bundle.putInt("id", id)
                            bundle.putString("platform", "android")
                            val intent = Intent(this@ChatWordActivity, ChatGroupMemberActivity::class.java).apply {
                                putExtras(bundle)
                            }
                            startActivity(intent)
                        }
                    }
                }

                videoDialog.dismiss();
            })
            .setOnClickListener(R.id.iv_cancel, View.OnClickListener {
                videoDialog.dismiss()
            })
            .create()
        videoDialog.show();
    }

    private fun doRegisterReceiver() {
        msgReceiver = MsgReceiver()
        val intentFilter = IntentFilter(Constant.RECEIVER_FLITER)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from MsgReceiver; onDestroy
        // unregisters this same instance.
        ContextCompat.registerReceiver(this, msgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * 收到的通过sokcet监听到的消息
     * */
    private fun updateChatRecord(info: ChatWordInfo) {
        // The old size is the index the new row takes; e.g. 20 rows before the add gives position
        // 20.
        val lastPosition: Int = chatWordList.size
        // Live rows use user_id to decide own versus other; a card from either side sets
        // isSendCard, which stops the automatic card send.
        if (info.user_id == userId) {
            when (info.type) {
                1 -> info.layoutType = 1
                2 -> info.layoutType = 2
                3 -> {
                    info.layoutType = 6
                    isSendCard = true;
                }
            }
        } else {
            when(info.type) {
                1 -> info.layoutType = 3
                2 -> info.layoutType = 4
                3 -> {
                    info.layoutType = 5
                    isSendCard = true;
                }
            }
        }
        chatWordList.add(info)
        chatWordAdapter.notifyItemInserted(lastPosition);
        chatWordAdapter.notifyItemRangeChanged(lastPosition, chatWordList.size);
        layoutManager.scrollToPositionWithOffset(chatWordList.size - 1, 0)
    }

    inner class MsgReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val message = intent.getStringExtra("message");
            // Error marker messages are dropped before any parsing.
            if (message == Constant.SOCKET_ERRCOR) {
                return;
            }
            var content = GsonUtils.fromJson(message, ServerData::class.java)

            if(content.type != chatType) {
                //过滤掉
                return;
            }

            // content.data is written back to JSON so it can be parsed again as ChatWordInfo.
            var data = GsonUtils.toJson(content.data)

            if (content.code == Constant.CODESUCCESS) {
                when (content.type) {
                    Constant.CHAT -> {
                        // id代表聊天室中对方用户id
                        val chatWord = GsonUtils.fromJson(data, ChatWordInfo::class.java) ?: return
                        // Copies user_id and date into send_id and create_time, the fields the
                        // history path and layout rules read.
                        chatWord.send_id = chatWord.user_id;
                        chatWord.create_time  = chatWord.date

                        // 新收到的单聊消息，已读操作

                        if (chatWord.room_id == roomId) {
                            updateChatRecord(chatWord);
                            SocketUtil.markMessageAsRead(chatWord.chat_id, type)
                        }
                    }

                    Constant.GROUP_CHAT -> {
                        // id代表群号
                        val chatWord = GsonUtils.fromJson(data, ChatWordInfo::class.java) ?: return
                        chatWord.send_id = chatWord.user_id
                        // Only messages for this group are shown and marked read.
                        if (chatWord.gid == id) {
                            updateChatRecord(chatWord)
                            SocketUtil.markMessageAsRead(chatWord.chat_id, type)
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needs msgReceiver and voicePlayer from initData; playback is stopped so audio does not
        // continue after the screen closes.
        unregisterReceiver(msgReceiver)
        if (voicePlayer.isPlaying) {
            voicePlayer.stop();
        }
    }
}
