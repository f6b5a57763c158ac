/*
 * Hosts the app's three main tabs and the connection to the call server. On creation it starts the
 * background socket service if the application has no client yet. It logs into the call server
 * now, and again each time the login data changes. It also registers a listener that opens the
 * one-to-one or group call screen when an invite arrives. The tabs sit in a ViewPager2 that cannot
 * be swiped and is driven by the bottom navigation bar, and page changes are checked back on the
 * bar. A first-run consent dialog must be accepted before the app can be used.
 */
package com.velneren.chat.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.MenuItem
import android.view.View

import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mivivex.base.base.ActivityManager
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.base.Preferences
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.base.widget.dialog.CommonDialog
import com.mivivex.chat.client.KDSepClientManager
import com.mivivex.login.ui.UserPrivateProtocolActivity
import com.mivivex.login.ui.UserProtocolActivity
import com.velneren.chat.R
import com.velneren.chat.base.Constant
import com.velneren.chat.base.MyApplication
import com.velneren.chat.entity.RoomDescInfo
import com.velneren.chat.socket.SocketUtil
import com.velneren.chat.ui.chat.ChatGroupActivity
import com.velneren.chat.ui.chat.ChatSingleActivity
import com.velneren.chat.ui.home.HomeFragment
import com.velneren.chat.ui.mine.fragment.MineFragment
import com.velneren.chat.ui.space.SpaceFragment

import org.greenrobot.eventbus.EventBus

class MainAppActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    private val TAG = MainAppActivity::class.java.simpleName
    private var menuView : BottomNavigationMenuView? = null
    private var item: MenuItem? = null
    /**
     * Tab pages in display order: index 0 is home, 1 is space and 2 is mine. setCurrentItem and
     * menu.getItem(position) rely on this order matching the bottom menu.
     */
    private val fragmentList: ArrayList<Fragment> = ArrayList()
    /**
     * Kept so onDestroy can remove the same listener instance that was registered.
     */
    private var serverConnectListener: KDSepClientManager.ServerConnectListener? = null

    /**
     * Serves the prebuilt fragments from fragmentList rather than creating new ones, so each tab
     * keeps one instance. The list must be filled before the adapter is attached.
     */
    private inner class MainViewPagerAdapter: FragmentStateAdapter(this){
        override fun getItemCount(): Int {
            return fragmentList.size
        }
        override fun createFragment(position: Int): Fragment {
            return fragmentList[position]
        }
    }

    /**
     * The home and space pages come from each class's instance property, while the mine page is
     * constructed here. All three are built only on first access in initView.
     */
    private val homeFragment by lazy {
        HomeFragment.instance
    }
    private val spaceFragment by lazy {
        SpaceFragment.instance
    }
    private val myFragment: MineFragment by lazy {
        MineFragment()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_app_main
    }

    /**
     * Starts and binds the socket service only when the application has no client yet, so
     * returning here with a live client does nothing. If getInstance returns null, the calls are
     * skipped.
     */
    override fun initData() {
        if (MyApplication.getInstance()?.client==null) {
            MyApplication.getInstance()?.bindService()
            MyApplication.getInstance()?.startJWebSClientService()
            LogUtils.e(TAG, "initData")
        }
    }

    override fun onBundle(bundle: Bundle) {

    }


    override fun initView() {
        // Logs in right away for an existing session. The observer below repeats the login and
        // restarts the service each time the login data emits.
        if (LoginServiceImplWrap.isLogin()) {
            loginServer()
        }
        LoginServiceImplWrap.liveData.observe(this, androidx.lifecycle.Observer {
            loginServer()
            MyApplication.getInstance()?.bindService()
            MyApplication.getInstance()?.startJWebSClientService()
        })

        //监听服务器能否连上
        KDSepClientManager.instance.addServerConnectListener(object: KDSepClientManager.ServerConnectListener {
            override fun onServerConnect(connectionState: Int) {
                LogUtils.dTag(TAG,"onServerConnect : connectionState:" + connectionState)
            }

            // Parses roomDesc as JSON into RoomDescInfo and opens the matching call screen; a
            // roomType other than single or group starts nothing. The two bundles differ: single
            // sends type as the string "2" and id as the peer id, while group sends type as the
            // Int 2 and id as the room id. Each screen must therefore read these keys with the
            // matching getter.
            override fun onBeingInvited(roomId: Int, roomDesc: String, friendPeerId: String?) {
                LogUtils.e("MainActivity", "onInvited: roomId:" + roomId + "----friendPeerId:"+ friendPeerId)
                val roomDescInfo: RoomDescInfo = GsonUtils.fromJson(roomDesc, RoomDescInfo::class.java)
                val roomType = roomDescInfo.roomType
                val callType = roomDescInfo.callType

                if(roomType== "single"){
                    val bundle = Bundle()
                    bundle.putString("type", "2")
                    bundle.putString("callType", callType)
                    bundle.putString("roomDesc", roomDesc)
                    bundle.putInt("room_id", roomId)
                    bundle.putString("id", friendPeerId)
                    bundle.putString("platform", "android")
                    startActivity(Intent(this@MainAppActivity, ChatSingleActivity::class.java).apply {
                        putExtras(bundle)
                    })
                }else if(roomType== "group"){
                    val bundle = Bundle()
                    bundle.putInt("type", 2)
                    bundle.putInt("id", roomId)
                    startActivity(Intent(this@MainAppActivity, ChatGroupActivity::class.java).apply {
                        putExtras(bundle)
                    })
                }

                LogUtils.dTag("MainActivity", "roomId: $roomId  roomDesc:$roomDesc  friendPeerId:$friendPeerId  ")
            }

            // On a non-zero errCode the invite is relayed as a chat message through SocketUtil.
            // That path needs friendPeerId and roomDesc to be non-null and friendPeerId to parse
            // as an Int, or it throws. An errCode of 0 only logs.
            override fun onInviteResult(errCode: Int, errMsg: String?, roomId: Int, friendPeerId: String?, roomDesc: String?){
                if(errCode != 0){
                    SocketUtil.sendCallChatMessage(roomId,friendPeerId!!.toInt(),roomDesc!!)
                }
                LogUtils.dTag(TAG,"errCode: " + errCode+ " errMsg: "+ errMsg + "  roomDesc:" + roomDesc + "  friendPeerId:" + friendPeerId + "  ")
            }
        }.also { serverConnectListener = it })


        // The dialog reappears on every launch until its confirm button stores "1" under this key.
        if (Preferences.decodeString(Constant.CLICK_PERMISSION) != "1") {
            showPermissionDialog()
        }

        fragmentList.add(homeFragment)
        fragmentList.add(spaceFragment)
        fragmentList.add(myFragment)


        val bottom_navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // Each item id maps to a fixed page index, and setCurrentItem with false jumps without
        // animation. Returning true marks the tapped item as selected.
        bottom_navigation.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_home -> {
                    item?.isChecked =false
                    findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(0,false)
                }

                R.id.navigation_space -> {
                    findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(1,false)
                }
                R.id.navigation_my -> {
                    item?.isChecked =false
                    findViewById<ViewPager2>(R.id.viewpager2).setCurrentItem(2,false)
                    menuView?.findViewById<View>(R.id.navigation_space)?.setOnLongClickListener {
                        false
                    }
                }
            }
            true
        }

        // Swiping is disabled, so pages change only through the bar or through code. An
        // offscreenPageLimit of 1 keeps one neighbouring page built on each side.
        findViewById<ViewPager2>(R.id.viewpager2).offscreenPageLimit = 1
        findViewById<ViewPager2>(R.id.viewpager2).isUserInputEnabled = false
        // Keeps the bar in step when the page is changed from code, for example through
        // getMainViewPager.
        findViewById<ViewPager2>(R.id.viewpager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.getItem(position).isChecked = true
            }
        })
        // Attached last, after fragmentList holds all three pages, so getItemCount reports 3.
        findViewById<ViewPager2>(R.id.viewpager2).adapter = MainViewPagerAdapter()

    }

    /**
     * Sends the logged-in user's id to the call server. With no login info, user_id is null and
     * its toString gives the text "null". Both check callbacks ignore their results.
     */
    private fun loginServer() {
        val loginInfo = LoginServiceImplWrap.getLoginInfo()
        val user_id = loginInfo?.user_id
        KDSepClientManager.instance.loginServer(
            user_id.toString(),
            true,
            object : KDSepClientManager.ServerLoginAsyncCheckListener {
                override fun onAsyncAuthCheck(checkCode: Int, checkMsg: String?) {

                }

                override fun onSyncOrAsync(async: Boolean) {
                }

            })
    }

    /**
     * Assigned in showPermissionDialog before show is called, so the click handlers that dismiss
     * it always see it initialised.
     */
    private lateinit var permissionDialog: CommonDialog
    private fun showPermissionDialog() {
        // The dialog cannot be cancelled, so the user must choose. Confirm records consent, posts
        // the CLICK_PERMISSION event and, on Android 6.0 and later, asks to exempt the app from
        // battery optimisation if it is not already exempt. Declining closes this activity, and
        // the two protocol links open their screens.
        permissionDialog = CommonDialog.Builder(this)
            .setView(R.layout.dialog_permission_hint)
            .setCancelable(false)
            .center()
            .loadAniamtion()
            .setOnClickListener(R.id.tv_confirm) {
                permissionDialog.dismiss()
                Preferences.encode(Constant.CLICK_PERMISSION, "1")
                EventBus.getDefault().post(EventCenter<Any>(EventConstant.CLICK_PERMISSION))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val pm = getSystemService(Activity.POWER_SERVICE) as PowerManager
                    if (pm.isIgnoringBatteryOptimizations(packageName)) { //判断是否已经加入电池优化白名单
                    } else {
                        // Any exception from launching the settings screen is caught, so the
                        // confirm tap still completes.
                        try {
                            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            intent.data = Uri.parse("package:$packageName")
                            startActivity(intent)
                        } catch (e: Exception) {
                        }
                    }
                }
            }.setOnClickListener(R.id.tv_no_agree) {
                finish()
            }.setOnClickListener(R.id.tv_user_protocol) {
                LoginServiceImplWrap.startProtocolActivity(this@MainAppActivity, UserProtocolActivity(), null)
            }.setOnClickListener(R.id.tv_user_privilege) {
                LoginServiceImplWrap.startProtocolActivity(this@MainAppActivity, UserPrivateProtocolActivity(), null)
            }.create()
        permissionDialog.show()
    }

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast.
     */
    private var onClickTime: Long = 0

    override fun onDestroy() {
        // The call client outlives this screen, so it must not keep calling into it.
        serverConnectListener?.let { KDSepClientManager.instance.removeServerConnectListener(it) }
        super.onDestroy()
    }

    /**
     * Two presses less than 2000 ms apart exit the app. A press at 10000 ms sets onClickTime; a
     * press at 11500 ms (gap 1500) exits; a press at 12500 ms instead (gap 2500) shows the toast
     * again and becomes the new reference.
     */
    override fun onBackPressed() {
        val currentTime = System.currentTimeMillis()
        //两秒内连续点击返回键，则退出应用
        if (currentTime - onClickTime < 2000) {
            ActivityManager.instance.exitApp(this)
        } else {
            onClickTime = System.currentTimeMillis()
            ToastUtils.showShort("再次点击退出")
        }
    }

    /**
     * Looks up the same ViewPager2 the tabs use, so page changes made through it also update the
     * bottom bar via onPageSelected.
     */
    fun getMainViewPager(): ViewPager2 {
        return findViewById(R.id.viewpager2)
    }
}
