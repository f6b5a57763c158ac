/*
 * Shows a vertically paged feed of short videos and plays the item in view, with like, follow,
 * comment and share actions on each row. `initView` reads the feed type from the arguments and
 * wires pull-to-refresh, the layout manager and the adapter. `initData` and the observers then
 * fill `listInfoList`, which is the same list the adapter displays, so every change to it is
 * followed by a notify call. A row click stores `itemPosition`, and later praise and follow
 * responses and comment events apply to that row. `playVideo` releases the previous player before
 * starting the one in the first attached child.
 */
package com.velneren.chat.ui.space

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.base.widget.dialog.CommonDialog
import com.velneren.chat.R
import com.velneren.chat.adapter.SpaceHotListAdapter
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.interfaces.OnViewPagerListener
import com.velneren.chat.view.SpaceVideoPlayer
import com.velneren.chat.view.VideoLayoutManager
import com.velneren.chat.view.likebutton.LikeButton
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.win.lib_net.model.NetResult
import kotlinx.android.synthetic.main.fragment_qone_hot.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class SpaceHotFragment : BaseKotlinFragment() {
    lateinit var viewModel: SpaceViewModel
    private var videoLayoutManager: VideoLayoutManager? = null
    /**
     * Playback position saved in onPause; it is only logged afterwards.
     */
    private var currentPosition: Long = 0
    /**
     * Set once from the arguments in initView. It picks which request getSpaceVideo sends and
     * whether pull-to-refresh uses the hot reload request.
     */
    private var videoType = 1 // 0 -> 默认数据  1 -> 热门翻新  2 -> 关注
    /**
     * Rebuilt on every showShareDialog call; the button listeners read it only after create has
     * assigned it.
     */
    private lateinit var shareDialog: CommonDialog
    /**
     * Player currently in use; playVideo pauses and releases it before replacing it, so only one
     * player runs.
     */
    private var videoView: SpaceVideoPlayer? = null
    /**
     * Index of the selected page; setVideoShowType also uses it to choose the item whose height
     * sets the scale mode. A refresh resets it to 0.
     */
    private var currentVideoPosition = 0
    var adapter: SpaceHotListAdapter? = null
    /**
     * Handed to the adapter as its data, so additions and clears here change what the adapter
     * shows.
     */
    var listInfoList = ArrayList<SpaceVideoInfo>()
    /**
     * Page number of the next request; the list observer replaces the list instead of appending
     * only while this is 1.
     */
    var page: Int = 1
    /**
     * Row of the last follow, like or comment click; -1 until one happens.
     */
    private var itemPosition: Int = -1
    override fun getLayoutId(): Int = R.layout.fragment_qone_hot

    override fun initView() {
        viewModel = getViewModel()
        videoType = arguments?.getInt(mVideoType) as Int
        // The spinner shows from the start; the list observers turn it off 500 ms after a
        // response.
        swipe_refresh.isRefreshing = true
        swipe_refresh.setDistanceToTriggerSync(500)// 设置手指在屏幕下拉多少距离会触发下拉刷新
        // A refresh returns to page 1. The hot feed (type 1) asks for the hot reload, and the
        // other feeds request page 1 again.
        swipe_refresh.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            currentVideoPosition = 0
            page = 1
            if (videoType == 1) {
                queryHotReload()
            } else {
                getSpaceVideo()
            }
        })
        videoLayoutManager = VideoLayoutManager(
            context,
            RecyclerView.VERTICAL,
            false
        )
        adapter = SpaceHotListAdapter(listInfoList,"SpaceHot")
        rv_qone_list.apply {
            // Keeps five off-screen rows bound, so nearby players are not rebound on short
            // scrolls.
            setItemViewCacheSize(5)
            setHasFixedSize(true)
            layoutManager = videoLayoutManager
            adapter = this@SpaceHotFragment.adapter
        }

        adapter?.setEnableLoadMore(true)
        // Load-more bumps page and goes through getSpaceVideo for every feed type, so the hot feed
        // pages with getHotVideo rather than the reload request.
        adapter?.setOnLoadMoreListener({
            page++
            getSpaceVideo()
        }, rv_qone_list)

        adapter!!.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.check_gz -> {//关注
                    itemPosition = position
                    // Follow sends the row's user_id, while like and comment send the row's own
                    // id.
                    val userId = listInfoList[position].user_id
                    followUser(userId)
                }
                R.id.img_dz -> {//点赞
                    itemPosition = position
                    val circleId = listInfoList[position].id
                    praiseVideo(circleId)
                }
                R.id.img_head -> {
                    val bundle = Bundle()
                    bundle.putInt("id", listInfoList[position].user_id)
                    activity?.let {
                        val intent = Intent(it, SpacePersonalInfoActivity::class.java)
                        intent.putExtras(bundle)
                        it.startActivity(intent)
                    }
                }
                R.id.img_share -> {//分享
                    showShareDialog()
                }
                R.id.img_xx -> {//信息(评论)
                    itemPosition = position
                    // The comment sheet is hosted by childFragmentManager; itemPosition lets the
                    // later SPACE_COMMIT event update this row's count.
                    SpaceCommentFragment.newInstance(listInfoList[position].id)
                        .show(childFragmentManager, "qone_comment")
                }
            }

        }

    }

    override fun initData() {
        // initVideoListener dereferences videoLayoutManager with !!, so it depends on initView
        // having created it first.
        initVideoListener()
        // When logged out nothing is fetched here; the login LiveData observer registered in
        // observer() sends the request later.
        if (LoginServiceImplWrap.isLogin()) {
            getSpaceVideo()
        }
    }

    override fun observer() {
        viewModel.spaceVideoList.observe(this, Observer { it ->
            if (it.isEmpty()) {
                if (page == 1) {
                    if (loading.visibility == View.VISIBLE) {
                        loading.visibility = View.GONE
                    }
                }
                adapter!!.loadMoreEnd()
            } else {
                // Page 1 replaces the list, later pages append. Example: 20 shown items plus a
                // page 2 of 10 gives 30.
                if (page == 1) {
                    listInfoList.clear()
                }
                listInfoList.addAll(it)
                adapter?.loadMoreComplete()
                adapter?.notifyDataSetChanged()
            }
            lifecycleScope.launch {
                delay(500)
                // The synthetic view is checked for null because the delayed block can run after
                // the view is gone.
                if (swipe_refresh != null) {
                    swipe_refresh.isRefreshing = false
                }
            }
        })
        viewModel.spaceHotReloadLiveData.observe(this, Observer {
            if (it is NetResult.Success) {
                val result = it.data
                // Results are put in front of the current list instead of replacing it. Example: 5
                // results on a list of 20 take indices 0 to 4, and the old first item moves to 5.
                // The list then scrolls back to the top.
                if (result.isNotEmpty()) {
                    listInfoList.addAll(0, result)
                    adapter!!.loadMoreComplete()
                    setVideoShowType()
                    adapter!!.notifyItemRangeInserted(0, result.size)
                    rv_qone_list.layoutManager?.scrollToPosition(0)
                }
                lifecycleScope.launch {
                    Dispatchers.Main
                    delay(500)
                    if (swipe_refresh != null) {
                        swipe_refresh.isRefreshing = false
                    }
                }
            } else if (it is NetResult.Error) {
                lifecycleScope.launch {
                    Dispatchers.Main
                    delay(500)
                    if (swipe_refresh != null) {
                        swipe_refresh.isRefreshing = false
                    }
                }
            }

        })
        viewModel.praiseMessage.observe(this, Observer {
            // itemPosition is set by the last row click, and -1 means no row was clicked yet. Each
            // response is applied to that row; a row no longer laid out is bound again instead.
            if (-1 != itemPosition) {
                // getViewByPosition gives null for a row that is not laid out, so both views are
                // nullable.
                val ivPraise: LikeButton? =
                    adapter!!.getViewByPosition(itemPosition, R.id.img_dz) as LikeButton?
                val tvPraiseNum: TextView? =
                    adapter!!.getViewByPosition(itemPosition, R.id.tv_dz_num) as TextView?
                when (it) {
                    // Marks the row as liked, adds one to its count, and triggers the LikeButton
                    // click only when it is not already liked, so the click effect does not run
                    // twice.
                    PRAISE_SUCCESS -> {
                        EventBus.getDefault().post(EventCenter<String>(EventConstant.FOLLOW_PRAISE_SPACE))
                        listInfoList[itemPosition].is_praise = 1
                        listInfoList[itemPosition].praise_num = listInfoList[itemPosition].praise_num + 1
                        if (ivPraise != null && !ivPraise.isLiked) {
                            ivPraise.onClick(ivPraise)
                        }
                        ivPraise?.isLiked = true
                    }
                    // Any other value leaves the row unchanged; this branch clears the like and
                    // takes one from the count.
                    PRAISE_FAILED -> {
                        listInfoList[itemPosition].is_praise = 0
                        listInfoList[itemPosition].praise_num = listInfoList[itemPosition].praise_num - 1
                        ivPraise?.isLiked = false
                    }
                }
                // A count above zero shows praise_num_Str; zero or less shows the fixed label.
                if (listInfoList[itemPosition].praise_num > 0) {
                    tvPraiseNum?.text = listInfoList[itemPosition].praise_num_Str
                } else {
                    tvPraiseNum?.text = "点赞"
                }
                if (ivPraise == null) adapter!!.notifyItemChanged(itemPosition)
            }

        })
        viewModel.followLiveData.observe(this, Observer {
            // Any value other than SUCCESS is shown as toast text, so the LiveData carries either
            // the success marker or a message.
            if (it == SpaceViewModel.SUCCESS) {
                if (-1 != itemPosition) {
                    listInfoList[itemPosition].is_attention = 1
                    val ivFollow: ImageView? =
                        adapter!!.getViewByPosition(itemPosition, R.id.check_gz) as ImageView?
                    ivFollow?.setImageResource(R.drawable.qone_dh)
                    // Swaps in the followed image, then tilts and fades the button out over 1000
                    // ms. A row no longer laid out hides the button when it is bound again.
                    ivFollow?.animate()?.rotationX(0.5f)?.setDuration(1000)?.start()
                    ivFollow?.animate()?.rotationY(0.5f)?.setDuration(1000)?.start()
                    ivFollow?.animate()?.alpha(0.0f)?.setDuration(1000)?.start()
                    if (ivFollow == null) adapter!!.notifyItemChanged(itemPosition)
                    EventBus.getDefault().post(EventCenter<String>(EventConstant.FOLLOW_PRAISE_SPACE))
                }
                ToastUtils.showShort("关注成功.")
            } else {
                ToastUtils.showShort(it)
            }
        })
        // Each login change fetches the current page again without resetting page.
        LoginServiceImplWrap.liveData.observe(this, Observer {
            getSpaceVideo()
        })
    }

    override fun onEventMainThread(center: EventCenter<*>?) {
        super.onEventMainThread(center)
        when (center!!.eventCode) {
            EventConstant.SPACE_REFRESH_SUCCESS -> {
                // Event code SPACE_REFRESH_SUCCESS inserts the item at the top only in the videoType 0 feed.
                if (videoType == 0) {
                    // The event payload is cast to SpaceVideoInfo and put in front, as in the hot
                    // reload observer.
                    val data = center.data as SpaceVideoInfo
                    listInfoList.add(0, data)
                    setVideoShowType()
                    adapter!!.notifyItemInserted(0)
                    rv_qone_list.layoutManager?.scrollToPosition(0)
                }
            }
            EventConstant.SPACE_COMMIT -> {
                if (-1 != itemPosition) {
                    val tv_xx: TextView =
                        adapter!!.getViewByPosition(itemPosition, R.id.tv_xx_num) as TextView
                    // Event code SPACE_COMMIT (a comment posted) adds one to the comment count of the last
                    // clicked row.
                    listInfoList[itemPosition].comment_num = listInfoList[itemPosition].comment_num + 1
                    tv_xx.text = "" + listInfoList[itemPosition].comment_num
                }
            }
            EventConstant.SPACE_REFRESH_HOT_SUCCESS -> {
                // Event code SPACE_REFRESH_HOT_SUCCESS starts a refresh only when none is running, so the same request
                // is not sent twice.
                if (!swipe_refresh.isRefreshing) {
                    // The spinner is set before the request, so events that arrive while it runs
                    // are skipped by the check above.
                    swipe_refresh.isRefreshing = true
                    currentVideoPosition = 0
                    page = 1
                    if (videoType == 1) {
                        queryHotReload()
                    } else {
                        getSpaceVideo()
                    }
                }
            }
        }
    }

    private fun praiseVideo(circleId: Int) {
        viewModel.praiseVideo(circleId)
    }

    private fun getSpaceVideo() {
        // A videoType other than 0, 1 or 2 sends no request.
        when (videoType) {
            0 -> viewModel.getFamiliarVideo(page)
            1 -> viewModel.getHotVideo(page)
            2 -> viewModel.getFollowVideo(page)
        }
    }

    private fun queryHotReload() {
        viewModel.getHotReloadVideo(page)
    }

    private fun followUser(userId: Int) {
        viewModel.followUser(userId)
    }

    private fun showShareDialog() {
        // Built full width from the bottom; all three buttons only dismiss the dialog.
        shareDialog = CommonDialog.Builder(context)
            .setView(R.layout.dialog_mine_share)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
            .setOnClickListener(R.id.img_we_chat, View.OnClickListener {
                shareDialog.dismiss()
            })
            .setOnClickListener(R.id.img_we_circle, View.OnClickListener {
                shareDialog.dismiss()
            })
            .setOnClickListener(R.id.tv_dismiss, View.OnClickListener {
                shareDialog.dismiss()
            })
            .create()
        shareDialog.show()
    }

    private fun initVideoListener() {
        videoLayoutManager!!.setOnViewPagerListener(object : OnViewPagerListener {
            override fun onInitComplete() {
                // The first page starts playing once the layout manager reports its initial
                // layout.
                playVideo()
                Log.d("SpaceHotFragment", "onInitComplete")
            }

            override fun onPageRelease(isNext: Boolean, position: Int) {
                Log.d("SpaceHotFragment", "onPageRelease")
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                Log.d("SpaceHotFragment", "onPageSelected")
                // A repeat selection of the same page returns early, so the running video is not
                // restarted.
                if (currentVideoPosition == position) return
                currentVideoPosition = position
                playVideo()
            }
        })
    }

    private fun playVideo() {
        if (videoView != null) {
            videoView?.onVideoPause()
            videoView?.release()
            videoView = null
        }
        //设置播放样式类型
        setVideoShowType()
        // Takes the player from the RecyclerView's first attached child and starts it at once.
        videoView = rv_qone_list.getChildAt(0).findViewById<SpaceVideoPlayer>(R.id.video)
        videoView!!.startPlayLogic()
        // Shows the loading overlay while the player prepares and hides it once playback begins.
        videoView!!.setOnVideoPlayerStateListener(object : SpaceVideoPlayer.OnVideoPlayerStateListener {
            override fun onInitUi() {
            }

            override fun onPrepare() {
                if (loading.visibility == View.GONE) {
                    loading.visibility = View.VISIBLE
                }
            }

            override fun onPlayer() {
                if (loading.visibility == View.VISIBLE) {
                    loading.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Picks the scale mode from the current item's height. Heights from 1 to 720 use the default
     * type; 0, negative or taller values use type 4. Example: 720 gives default, 1080 gives 4.
     */
    fun setVideoShowType() {
        // The guard keeps an empty list from being indexed with currentVideoPosition.
        if (listInfoList.isEmpty()) return
        if (listInfoList[currentVideoPosition].height <= 720 &&
                listInfoList[currentVideoPosition].height > 0) {
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
        } else {
            GSYVideoType.setShowType(4)
        }
    }

    override fun onResume() {
        if (!isFirstLoad()) {
            // The show type is set with a class-level call on GSYVideoType, so it is applied again
            // before playback resumes.
            setVideoShowType()
            if (loading.visibility == View.VISIBLE) {
                loading.visibility = View.GONE
            }
            // Restarts the kept player, if any, instead of building a new one.
            videoView?.startPlayLogic()

        }
        Log.d("SpaceHotFragment", "onResume: $currentPosition")
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (videoView != null) {
            videoView?.onVideoPause()
            // Falls back to 0 when the player has no manager.
            currentPosition = videoView?.gsyVideoManager?.currentPosition ?: 0L
            Log.d("SpaceHotFragment", "onPause: $currentPosition")
        }
    }

    companion object {
        /**
         * Argument key that newInstance writes and initView reads.
         */
        private const val mVideoType = "video_type"
        /**
         * Values of praiseMessage that the like observer compares against.
         */
        private const val PRAISE_SUCCESS = "点赞成功"
        private const val PRAISE_FAILED = "点赞取消"
        /**
         * Stores the feed type in the arguments, where initView reads it.
         */
        fun newInstance(videoType: Int) =
            SpaceHotFragment().apply {
                arguments = bundleOf(mVideoType to videoType)
            }
    }
}
