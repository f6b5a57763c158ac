/*
 * Shows the user's contacts and conversations in a two-column grid and routes taps on them to
 * chat, friend-request or video-call actions. The view model's contactLiveData drives the list:
 * each emission rebuilds friendList, placing the first locally stored type-4 entry (if any) first,
 * and the adapter redraws under a staggered transition. Reloads come from login changes, the
 * refreshData flag, and group or pinning events from the event bus. A broadcast receiver,
 * registered in onResume and unregistered in onPause, listens for socket messages and tears down
 * the calling overlay through releaseFloatSource on a video accept or refuse. That overlay
 * (ringtone, one-second timer, progress view and small preview) is built by initWindow and shares
 * its timer, task and media fields with releaseFloatSource.
 */
package com.velneren.chat.ui.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.mivivex.base.base.Preferences
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.chat.client.KDClient
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.adapter.FriendContactListAdapter
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.base.Constant
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.http.ServerData
import com.velneren.chat.ui.chat.ChatSingleActivity
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.view.MySquareProcessView
import com.velneren.chat.view.MySurfaceView
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.fragment_home.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.litepal.LitePal

class HomeFragment : BaseKotlinFragment() {
    private var task: TimerTask? = null
    private var timer: Timer? = null
    /**
     * Backing list of the adapter; it is cleared and refilled in place, so positions from click
     * callbacks index straight into it.
     */
    private val friendList: ArrayList<FriendListInfo> by lazy { arrayListOf<FriendListInfo>() }
    private var pushUrl: String? = null
    private var popUrl: String? = null
    private var isCall: Boolean = false
    private lateinit var processView: MySquareProcessView
    private lateinit var consTop: ConstraintLayout
    private lateinit var flCancel: FrameLayout
    private lateinit var viewModel: HomeViewModel
    private lateinit var mAdapter: FriendContactListAdapter
    /**
     * Counts one-second ticks of the timer started in initWindow; reset to 0 before each new
     * schedule.
     */
    private var countTime: Int = 0
    private var friendId: Int = 0
    private lateinit var surfaceView: MySurfaceView
    /**
     * Any posted value, true or false, triggers a contact reload in observer; the value itself is
     * not read.
     */
    val refreshData = MutableLiveData<Boolean>()

    private lateinit var inflater: LayoutInflater
    private lateinit var mFloatingLayout: View
    private lateinit var stagger: Stagger
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var msgReceiver: MsgReceiver

    override fun getLayoutId(): Int {
        return R.layout.fragment_home
    }

    companion object {
        /**
         * One lazily created fragment is shared by every caller; the first access constructs it.
         */
        @JvmStatic
        val instance: HomeFragment by lazy { HomeFragment() }
    }

    override fun initView() {
        viewModel = getViewModel(HomeViewModel::class)
        mAdapter = FriendContactListAdapter(friendList)
        mAdapter.setHasStableIds(true)
        (rv_friend_list.itemAnimator as DefaultItemAnimator).supportsChangeAnimations = false
        rv_friend_list.setHasFixedSize(true)
        // Lays the list out as a grid of two columns through the helper and attaches the adapter.
        RclViewHelp.initRcLmGrid(activity, rv_friend_list, 2, mAdapter)

        // Add animations are reported finished at once and false is returned, so the animator runs
        // no add animation of its own; the stagger transition started in observer covers new items
        // instead.
        rv_friend_list.itemAnimator = object : DefaultItemAnimator() {
            override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
                dispatchAddFinished(holder)
                dispatchAddStarting(holder)
                return false
            }
        }

        stagger = Stagger()
        mAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            adapterOnClick(view, position)
        }
        // Long-press starts a video call only for type-1 entries and only while no video session
        // is active; returning true consumes the long press.
        mAdapter.onItemLongClickListener = BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->
            val bean = friendList[position]
            if (bean.type == 1) {
                //若正在video
                if (!KDClient.instance.isVideo) {
                    checkPermission(friendList[position])
                }
            }
            true
        }
        mAdapter.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            adapterSetOnItemClick(view, position)
        }
        img_add.setOnClickListener {
            activity?.let {
                val intent = Intent(it, HomeToolActivity::class.java)
                it.startActivity(intent)
            }
        }
        img_search.setOnClickListener {
            activity?.let {
                val intent = Intent(it, HomeSearchActivity::class.java)
                it.startActivity(intent)
            }
            // Applied right after startActivity so the search screen opens with the custom enter
            // and exit animations.
            activity?.overridePendingTransition(R.anim.anim_open_in, R.anim.anim_open_out)
        }
    }


    override fun initData() {
        // Contacts load only once the stored permission-click flag is "1": logged-in users fetch
        // from the server, guests are asked for READ_CONTACTS and, if it is granted, device
        // contacts are queried.
        if (Preferences.decodeString(Constant.CLICK_PERMISSION) == "1") {
            if (LoginServiceImplWrap.isLogin()) {
                viewModel.getContactList()
            } else {
                requestPermission()
            }
        }
    }

    override fun observer() {
        viewModel.contactLiveData.observe(this, Observer {
            // Every emission replaces the whole list; e.g. one stored type-4 row plus a server
            // list of 5 yields 6 items, with the type-4 row at position 0.
            if (friendList.isNotEmpty()) {
                friendList.clear()
            }
            // Queries LitePal for rows whose type column is "4"; only the first match is kept.
            val lst = LitePal.where("type= ?", "4").find(FriendListInfo::class.java)
            if (lst != null && lst.size > 0) {
                friendList.add(lst[0])
            }
            friendList.addAll(it)
            // Must run before notifyDataSetChanged so the transition captures the layout before
            // and after the change.
            TransitionManager.beginDelayedTransition(rv_friend_list, stagger);
            mAdapter.notifyDataSetChanged()
        })
        LoginServiceImplWrap.liveData.observe(this, Observer {
            viewModel.getContactList()
        })
        refreshData.observe(this, Observer {
            LogUtils.eTag("HomeFragment", "refreshData")
            viewModel.getContactList()
        })
    }

    override fun onEventMainThread(center: EventCenter<*>?) {
        super.onEventMainThread(center)
        // A null event gives a null eventCode, which matches no branch and does nothing.
        when (center?.eventCode) {
            EventConstant.MAKE_GROUP_SUCCESS -> {
                viewModel.getContactList()
            }
            EventConstant.EXIT_GROUP -> {
                viewModel.getContactList()
            }
            EventConstant.CONVERSATION_TOP -> {
                // Sorting ascending by time reorders the grid at once, before the server list
                // replaces it; with 0 or 1 items there is nothing to reorder.
                if (friendList.size > 1) {
                    friendList.sortBy { it.time }
                    mAdapter.notifyDataSetChanged()
                }
                viewModel.getContactList()
            }
            EventConstant.CLICK_PERMISSION -> {
                requestPermission()
            }
        }
    }

    /**
     * 点击跳到好友聊天列表.type  1 用戶 2群组 3添加好友 4系统自带
     * cate 1待添加 0 未注册
     */
    private fun adapterOnClick(view: View, position: Int) {
        // Per the KDoc types, 1 and 2 open the chat screen and 3 handles an add-friend row; type 4
        // or any other value does nothing on click.
        when (friendList[position].type) {
            1, 2 -> {
                val item = friendList[position]
                val bundle = Bundle()
                // ChatWordActivity receives id, room_id and type as ints and nickname and from as
                // strings.
                bundle.putInt("id", item.idX);
                bundle.putString("nickname", item.name);
                bundle.putInt("room_id", item.room_id);
                bundle.putInt("type", item.type);
                bundle.putString("from", ChatWordActivity.FROM_CHAT)
                activity?.also {
                    val intent: Intent = Intent(it, ChatWordActivity::class.java)
                    intent.putExtras(bundle)
                    it.startActivity(intent)
                }
            }
            3 -> {
                // cate 0 means the contact is unregistered and 1 means a request can be sent; any
                // other value is treated as already a friend.
                when (friendList[position].cate) {
                    0 -> {
                        ToastUtils.showShort("好友暂未注册")
                    }
                    1 -> {
                        if (LoginServiceImplWrap.isLogin()) {
                            viewModel.sendFriendRequest(friendList[position].idX)
                        } else {
                            // Guests are sent to the login screen instead of sending the request.
                            LoginServiceImplWrap.start(context)
                            ToastUtils.showShort("请先登录")
                        }
                    }
                    else -> {
                        ToastUtils.showShort("你们已经是好友哦")
                    }
                }
            }
        }
    }

    private fun makeVideo(info: FriendListInfo) {
        // Marks an outgoing call until releaseFloatSource clears it.
        isCall = true
        val vibrator = requireContext().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(400)
        // Stores the callee id globally; the VIDEO_REFUSE handler resets it to -1.
        Constant.friendId = info.idX
        val bundle = Bundle()
        // ChatSingleActivity gets every value as a string, so the numeric id is converted with
        // toString.
        bundle.putString("type", "1")
        bundle.putString("callType", "1")
        bundle.putString("nickname", info.name)
        bundle.putString("avatar", info.head)
        bundle.putString("id", info.idX.toString())
        activity?.also {
            val intent: Intent = Intent(it, ChatSingleActivity::class.java)
            intent.putExtras(bundle)
            it.startActivity(intent)
        }
    }

    //检查权限
    private fun checkPermission(info: FriendListInfo) {
        // Below API 23 permissions are granted at install, so the call starts directly; otherwise
        // camera and microphone must both be granted before makeVideo runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            PermissionsUtil.requestPermission(context, object : PermissionListener {
                override fun permissionGranted(permission: Array<out String>) {
                    //我们已经获得许可了！
                    makeVideo(info)
                }

                override fun permissionDenied(permission: Array<out String>) {
                    ToastUtils.showShort("授权失败...")
                }
            }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        } else {
            makeVideo(info)
        }
    }

    /**
     * Same pattern as checkPermission, but for READ_CONTACTS, and a grant fills the list from
     * device contacts.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0才用动态权限
            PermissionsUtil.requestPermission(context, object : PermissionListener {
                override fun permissionGranted(permission: Array<out String>) {
                    //我们已经获得许可了！
                    viewModel.queryLocalContact()
                }

                override fun permissionDenied(permission: Array<out String>) {
                    ToastUtils.showShort("授权失败...")
                }
            }, Manifest.permission.READ_CONTACTS)
        } else {
            viewModel.queryLocalContact()
        }
    }

    private fun adapterSetOnItemClick(view: View, position: Int) {
        when {
            // Delete and cancel taps match here and deliberately do nothing.
            view.id == R.id.iv_delete_friend || view.id == R.id.fl_cancel -> {
            }
            view.id == R.id.img_reject -> {
                // Reject passes status 3 and agree passes status 1 to handleFriendRequest for the
                // entry's id.
                viewModel.handleFriendRequest(friendList[position].idX, 3)
            }
            view.id == R.id.img_agree -> {
                viewModel.handleFriendRequest(friendList[position].idX, 1)
            }
        }
    }


    private fun initWindow() {
        // The waiting tone is created and started before the countdown is scheduled.
        mediaPlayer = MediaPlayer.create(context, R.raw.call_wait)
        mediaPlayer.start()
        countTime = 0
        // Cancelling any earlier timer and task first keeps a repeated call from leaving an old
        // one-second timer running.
        timer?.cancel()
        task?.cancel()
        // The progress view and scale-down animation start only when the overlay is not already
        // shown, so a repeat call does not restart them.
        if (processView.visibility == View.GONE) {
            processView.visibility = View.VISIBLE
            consTop.animate().scaleX(0.95f).scaleY(0.95f).setDuration(400).start()
            flCancel.visibility = View.VISIBLE
        }
        timer = Timer()
        newTask()
        // First tick after 1000 ms, then every 1000 ms; newTask must run first because schedule
        // needs a non-null task.
        timer!!.schedule(task, 1000, 1000)
        inflater = LayoutInflater.from(activity!!.application)
        mFloatingLayout = inflater.inflate(R.layout.layout_small_video, null)
        surfaceView = mFloatingLayout.findViewById(R.id.small_video)
        //参数
        val layoutParams =
                ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        // Preview is half the screen width and the screen height divided by 2.5; e.g. on a
        // 1080x2400 screen that is 540x960.
        layoutParams.width = ScreenUtils.getScreenWidth() / 2
        layoutParams.height = (ScreenUtils.getScreenHeight() / 2.5).toInt()
        layoutParams.bottomMargin = 50
        layoutParams.rightMargin = 90
        mFloatingLayout.layoutParams = layoutParams
        // Attached to rl_contain; releaseFloatSource removes it again.
        rl_contain.addView(mFloatingLayout)
    }

    private fun newTask() {
        // Each new task resets the progress view to 60 before counting starts.
        processView.setAnimProgress(60f)
        task = object : TimerTask() {
            override fun run() {
                // run executes on the Timer's background thread; the first tick comes at 1 s, so
                // countTime reaches 62 after about 62 s, and main-thread work is launched on
                // Dispatchers.Main.
                countTime++
                if (countTime >= 62) {
                    lifecycleScope.launch(Dispatchers.Main) {
                    }
                }
            }
        }
    }

    private fun doRegisterReceiver() {
        msgReceiver = MsgReceiver()
        val intentFilter = IntentFilter(Constant.RECEIVER_FLITER)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and the filter
        // matches only the Constant.RECEIVER_FLITER action.
        ContextCompat.registerReceiver(context!!, msgReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    inner class MsgReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The extra is either the SOCKET_ERRCOR marker or a JSON ServerData.
            val messageString = intent.getStringExtra("message")
            // A socket error shows a disconnection toast only to logged-in users, then returns
            // without parsing.
            if (messageString == Constant.SOCKET_ERRCOR) {
                if (UserManager.isLogin()){
                    ToastUtils.showShort("服务器连接断开")
                }
                return
            }
            // The payload is parsed once, and message.data is turned back into JSON so each branch
            // could read it as its own type.
            val message = GsonUtils.fromJson<ServerData>(messageString, ServerData::class.java)
            val data = GsonUtils.toJson(message.data)
            // Only code CODESUCCESS messages are dispatched by type; others are ignored.
            if (message.code == Constant.CODESUCCESS) {
                when (message.type) {
                    Constant.SS_REGISTER -> {
                    }
                    Constant.CHAT -> {
                    }

                    Constant.Friend_ADD -> {
                    }
                    Constant.VIDEO_ACCEPT -> {
                        LogUtils.d("HomeFragment","=====VIDEO_ACCEPT=======")
                        val activityIntent = Intent(context, ChatSingleActivity::class.java)
                        activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // Runs on lifecycleScope, so it is cancelled with the fragment; the 600 ms
                        // wait comes before the overlay is released and the call screen opened.
                        lifecycleScope.launch(Dispatchers.Main) {
                            delay(600)
                            releaseFloatSource()
                            startActivity(activityIntent)
                        }

                    }
                    Constant.VIDEO_REFUSE -> {
                        // A refusal tears down the calling overlay immediately and clears the
                        // stored callee id.
                        releaseFloatSource()
                        Constant.friendId = -1
                    }
                    Constant.Friend_HANDLE -> {
                    }
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // A new receiver is created and registered on every resume and unregistered on every
        // pause, so the two calls must stay paired.
        doRegisterReceiver()
    }

    override fun onPause() {
        // Relies on onResume having registered msgReceiver; otherwise the lateinit field is
        // uninitialized.
        context!!.unregisterReceiver(msgReceiver)
        super.onPause()
    }

    /**
     * 关闭播放
     *
     */

    internal fun releaseFloatSource() {
        // Every lateinit field is checked with isInitialized, so this also works when initWindow
        // never ran, e.g. a refusal arriving before any overlay was built.
        isCall = false
        if (this::mFloatingLayout.isInitialized) {
            rl_contain.removeView(mFloatingLayout)
        }
        timer?.cancel()
        // With timer and task nulled, initWindow's cancel calls on the next call find nothing to
        // cancel.
        timer = null
        task?.cancel()
        task = null
        if (this::consTop.isInitialized) {
            consTop.animate().scaleX(1.0f).scaleY(1.0f).setDuration(400).start()
        }
        if (this::processView.isInitialized) {
            processView.stopAnim()
            // Progress is reset to 0 and the view hidden, so initWindow's GONE check shows it
            // again on the next call.
            processView.setCurrentPogress(0)
            processView.visibility = View.GONE
        }
        if (this::flCancel.isInitialized) {
            flCancel.visibility = View.GONE
        }
        if (this::mediaPlayer.isInitialized) {
            // The field keeps the released player until initWindow creates a new one.
            mediaPlayer.stop()
            mediaPlayer.release()
        }
        if (this::surfaceView.isInitialized) {
            surfaceView.stopPreview()
            surfaceView.releaseCamera()
        }
    }
}
