/*
 * Lets the user find people by phone text and act on pending friend requests. Each edit of the
 * phone field asks the view model to search. Its LiveData results fill the search list, where
 * tapping an item's add view sends a request. At start-up the pending requests are fetched into a
 * second swipe list: the right menu accepts with status 1 and the left menu deletes with status 3.
 * Network calls run in lifecycleScope through BaseRepository.callRequest and resolve to NetResult
 * Success or Error, and each outcome is toasted.
 */
package com.velneren.chat.ui.home

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.ActivityManager
import com.mivivex.base.base.BaseActivity
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.adapter.FriendNewListAdapter
import com.velneren.chat.adapter.FriendNewListAdapterSouSuo
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.http.ApiService
import com.velneren.chat.ui.MainAppActivity
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient
import com.yanzhenjie.recyclerview.OnItemMenuClickListener
import com.yanzhenjie.recyclerview.SwipeMenuCreator
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import kotlinx.coroutines.launch

/**
 * Each adapter is built over its own ArrayList, so the code mutates that list in place and then
 * notifies the adapter instead of handing it new data.
 */
class NewFriendActivity : BaseActivity<HomeViewModel, ViewDataBinding>() {

    lateinit var friendNewListAdapter: FriendNewListAdapter
    /**
     * Holds the pending friend requests. The item-menu listener reads an entry by adapter
     * position, so this list must stay in the same order as friendNewListAdapter's rows.
     */
    internal val infoList: ArrayList<FriendNewListInfo> by lazy { ArrayList() }

    private lateinit var friendNewSearchListAdapter: FriendNewListAdapterSouSuo
    /**
     * Backs the search result list. Its contents are replaced as a whole on each successful
     * search.
     */
    private val searchInfoList: ArrayList<FriendNewListInfo> by lazy { ArrayList() }

    /**
     * apiClient and repository are assigned in initView, so the request methods below need
     * initView to have run first.
     */
    lateinit var apiClient: ApiService
    lateinit var repository: BaseRepository

    override fun getLayoutResId() = R.layout.activity_friend_new_list

    override fun initView() {
        apiClient = RetrofitClient.getInstance().create(ApiService::class.java)
        repository = BaseRepository()

        findViewById<TextView>(R.id.toolbar_title).text = "添加好友"
        // Only afterTextChanged acts. Every edit, including clearing the field, passes the full
        // current text to searchUser, so there is one search per change.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                searchUser(s.toString())
            }
        })

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    override fun onBundle(bundle: Bundle) {}

    override fun initData() {

        friendNewSearchListAdapter = FriendNewListAdapterSouSuo(searchInfoList).apply {
            // The click position indexes searchInfoList, the same list this adapter shows, to get
            // the id to send.
            setOnItemChildClickListener { _, view, position ->
                if (view.id == R.id.tianjia) {
                    sendFriendRequest(searchInfoList[position].id)
                }
            }
        }

        findViewById<SwipeRecyclerView>(R.id.rv_search_user).apply {
            layoutManager = LinearLayoutManager(this@NewFriendActivity)
            adapter = friendNewSearchListAdapter
        }

        friendNewListAdapter = FriendNewListAdapter(infoList)
        val mRecyclerView = findViewById<SwipeRecyclerView>(R.id.rv_friend_list)
        // The swipe menu creator and click listener must be set on this list, because its rows are
        // the ones whose positions map into infoList.
        mRecyclerView.setSwipeMenuCreator(mSwipeMenuCreator)
        mRecyclerView.setOnItemMenuClickListener(mItemMenuClickListener)
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = friendNewListAdapter

        // With this activity as the lifecycle owner, a Success replaces the search results. An
        // Error only shows a toast and leaves the previous results on screen.
        mViewModel.usersLiveData.observe(this, Observer {
            when (it) {
                is NetResult.Success -> {
                    searchInfoList.clear()
                    searchInfoList.addAll(it.data)
                    friendNewSearchListAdapter.notifyDataSetChanged()
                }

                is NetResult.Error -> {
                    ToastUtils.showShort(it.exception.msg)
                }
            }
        })

        // Runs once per initData, and queryFriendRequest appends to infoList without clearing it
        // first.
        queryFriendRequest()
    }

    /**
     * The menu is built per row when the row is created. Menu items are added only if infoList
     * already holds entries at that moment. Both items are full row height and 95dp wide,
     * converted to pixels by RclViewHelp.dp2px.
     */
    private val mSwipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, _ ->
        if (!infoList.isEmpty()) {
            val agreeItem = SwipeMenuItem(this@NewFriendActivity)
            agreeItem.height = ViewGroup.LayoutParams.MATCH_PARENT
            agreeItem.width = RclViewHelp.dp2px(this@NewFriendActivity, 95f)
            agreeItem.setBackground(R.drawable.shape_global_bg_delete)
            agreeItem.text = "同意"
            agreeItem.setTextColor(resources.getColor(R.color.white))
            agreeItem.textSize = 18
            rightMenu.addMenuItem(agreeItem)

            val deleteItem = SwipeMenuItem(this@NewFriendActivity)
            deleteItem.height = ViewGroup.LayoutParams.MATCH_PARENT
            deleteItem.width = RclViewHelp.dp2px(this@NewFriendActivity, 95f)
            deleteItem.setBackground(R.color.bg_friend_reject_color)
            deleteItem.text = "删除"
            deleteItem.setTextColor(resources.getColor(R.color.white))
            deleteItem.textSize = 18
            leftMenu.addMenuItem(deleteItem)
        }
    }

    /**
     * The menu is closed before the request starts. Only the menu's side decides the action: the
     * right side, which holds agreeItem, sends status 1, and the left side, which holds
     * deleteItem, sends status 3.
     */
    private val mItemMenuClickListener = OnItemMenuClickListener { menuBridge, position ->
        menuBridge.closeMenu() //关闭被点击的菜单

        when (menuBridge.direction) {
            SwipeRecyclerView.RIGHT_DIRECTION -> {
                val friendId = infoList[position].id
                handleFriendRequest(friendId, 1)
            }

            SwipeRecyclerView.LEFT_DIRECTION -> {
                val friendId = infoList[position].id
                handleFriendRequest(friendId, 3)
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun queryFriendRequest() {
        lifecycleScope.launch {
            when (val result = repository.callRequest {
                // getLoginInfo() must not be null here, or the !! operator throws a
                // NullPointerException inside the coroutine. The same holds for the other two
                // requests.
                val model = apiClient.queryFriendRequest(UserManager.getLoginInfo()!!.token)
                repository.handleResponse(model)
            }) {
                is NetResult.Success<List<FriendNewListInfo>> -> {
                    // The fetched requests are appended after any entries already in the list,
                    // then the whole adapter is redrawn.
                    infoList.addAll(result.data)
                    friendNewListAdapter.notifyDataSetChanged()
                }

                is NetResult.Error -> {
                    ToastUtils.showShort(result.exception.msg)
                }
            }
        }
    }

    private fun sendFriendRequest(friendId: Int) {
        lifecycleScope.launch {
            when (val result = repository.callRequest {
                val model = apiClient.sendFriendRequest(
                    UserManager.getLoginInfo()!!.token,
                    friendId,
                    "1"
                )
                repository.handleResponse(model)
            }) {
                is NetResult.Success<*> -> {
                    // On success only the message from the result is toasted. The search list is
                    // left as it is.
                    ToastUtils.showShort(result.msg)
                }

                is NetResult.Error -> {
                    ToastUtils.showShort(result.exception.msg)
                }
            }
        }
    }

    private fun searchUser(keyword: String) {
        // The search is fired and forgotten here. Its results arrive later through the
        // usersLiveData observer set up in initData.
        mViewModel.searchUser(keyword)
    }

    /**
     * 处理好友申请。(1)同意好友请求;(3)删除好友申请记录
     */
    private fun handleFriendRequest(friendId: Int, status: Int) {
        lifecycleScope.launch {
            when (val result = repository.callRequest {
                repository.handleResponse(apiClient.handleFriendRequest(UserManager.getLoginInfo()!!.token, friendId, status))
            }) {
                // Only success refreshes HomeFragment and closes this screen. postValue is used so
                // the refresh can be posted from any thread. The message is shown as a toast in
                // every case.
                is NetResult.Success<*> -> {
                    HomeFragment.instance.refreshData.postValue(true)
                    finish()
                    ToastUtils.showShort(result.msg)
                }

                is NetResult.Error -> {
                    ToastUtils.showShort(result.exception.msg)
                }
            }
        }
    }

    override fun onDestroy() {
        // If no MainAppActivity is tracked by ActivityManager, closing this screen would leave
        // none open, so one is started before super.onDestroy runs.
        if (!ActivityManager.instance.hasActivity(MainAppActivity::class.java)) {
            val main = Intent(this, MainAppActivity::class.java)
            startActivity(main)
            setIntent(main)
        }
        super.onDestroy()
    }
}
