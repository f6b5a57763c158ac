/*
 * Shows one user's space videos as a vertical list that pages one video at a time, loaded through
 * SpaceViewModel, and plays one video at a time. initView reads the start index, type, circle id
 * and user id from the arguments. It splits the index into a page number and an offset within a
 * page of ten, builds the adapter and paging layout manager, wires the row buttons and requests
 * that page. Observers append the results to listInfoList, scroll to the offset and stop the
 * refresh spinner. Page callbacks from the layout manager call playVideo, which releases the
 * previous player and starts the one in the first attached row. Like, follow and delete results
 * are applied to the row saved in itemPosition, so that index must still point at the row the user
 * tapped.
 */
package com.velneren.chat.ui.mine.fragment

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.velneren.chat.R
import com.velneren.chat.adapter.SpaceHotListAdapter
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.entity.SpaceVideoInfo
import com.velneren.chat.interfaces.OnViewPagerListener
import com.velneren.chat.ui.space.SpaceCommentFragment
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.velneren.chat.ui.space.SpaceViewModel
import com.velneren.chat.view.CustomDialog
import com.velneren.chat.view.LoadingView
import com.velneren.chat.view.RecyclerViewAtViewPager2
import com.velneren.chat.view.SpaceVideoPlayer
import com.velneren.chat.view.VideoLayoutManager
import com.velneren.chat.view.likebutton.LikeButton
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MineSpaceFragment : BaseKotlinFragment() {
    private lateinit var viewModel: SpaceViewModel
    /**
     * The player now playing, or null. playVideo releases it before choosing another, and onResume
     * and onPause restart and pause it.
     */
    private var videoView: SpaceVideoPlayer? = null

    var adapter:SpaceHotListAdapter?=null
    /**
     * The adapter is built over this same list, so appending here and then notifying the adapter
     * is what updates the screen.
     */
    var listInfoList: ArrayList<SpaceVideoInfo> = ArrayList()
    private  var videoLayoutManager: VideoLayoutManager? = null
    /**
     * One-based page number sent with the list request; initView derives it from the start index.
     */
    private var page = 1
    /**
     * Passed to both the adapter and the list request; a value of 1 also shows the delete button
     * in the share sheet.
     */
    private var type = 1
    private var circle_id = 0  //视频id
    private var user_id = 0
    /**
     * Index in listInfoList of the video being played; onPageSelected ignores a page equal to this
     * value.
     */
    private var currentVideoPosition = 0 // 当前滑动到第几个视频
    /**
     * Row last acted on by share, follow or like, or -1 if there is none. The praise, follow and
     * delete observers write their results into this row.
     */
    private var itemPosition = -1
    /**
     * Playback position saved in onPause; the shown code only logs it.
     */
    private var currentPosition: Long = 0

    /**
     * Assigned on each showShareDialog call before any of its buttons can be tapped, so the
     * dismiss handlers see the current sheet.
     */
    private lateinit var shareDialog: CommonDialog

    //粗暴定位
    var position = 0


    override fun getLayoutId(): Int =R.layout.fragment_qone_hot

    override fun initView() {
        viewModel = getViewModel()

        if(arguments!=null){
            // All four keys must be present as Int values; a missing key gives null, and the cast
            // to Int then throws.
            position = arguments?.get("position") as Int
            type = arguments?.get("type") as Int
            circle_id = arguments?.get("circle_id") as Int
            user_id = arguments?.get("user_id") as Int
            // Example: start index 23 gives page 23/10+1 = 3 and offset 23%10 = 3. Only that page
            // is loaded into the empty list, so list index 3 is the wanted video.
            page = position/10+1
            position %= 10
            currentVideoPosition = position
        }
        // The spinner is switched on before the first request; the list observers switch it off
        // 500 ms after data arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = true
        videoLayoutManager = VideoLayoutManager(context, RecyclerView.VERTICAL, false)


        adapter = SpaceHotListAdapter(listInfoList,"MineSpace")
        adapter!!.type = type

        requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list).layoutManager = videoLayoutManager
        requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list).adapter = adapter
        // Each branch reads listInfoList at the adapter position passed to the listener, so a row
        // must exist at that index.
        adapter!!.setOnItemChildClickListener(
            BaseQuickAdapter.OnItemChildClickListener { adapter: BaseQuickAdapter<*, *>, view: View, position: Int ->
                when (view.id) {
                    R.id.img_share -> {
                        itemPosition = position
                        showShareDialog(position, listInfoList[position].circle_id)
                    }
                    R.id.check_gz -> {
                        itemPosition = position
                        followUser(listInfoList[position].user_id)
                    }
                    R.id.img_xx -> {
                        // No itemPosition is set here because no view-model result comes back for
                        // the comment sheet.
                        val commentFragment: SpaceCommentFragment =
                            SpaceCommentFragment.newInstance(listInfoList[position].circle_id)
                        commentFragment.show(childFragmentManager, "qone_comment")
                    }
                    R.id.img_dz -> {
                        itemPosition = position
                        praiseVideo(listInfoList[position].circle_id)
                    }
                    R.id.img_head -> {
                        // Opens the user's personal page with the user id under the key "id". It
                        // does nothing if the fragment is not attached to an activity.
                        val bundle = Bundle()
                        bundle.putInt("id", listInfoList[position].user_id)
                        if (activity != null) {
                            val intent =
                                Intent(activity, SpacePersonalInfoActivity::class.java)
                            intent.putExtras(bundle)
                            activity?.startActivity(intent)
                        }
                    }
                }
            }
        )
        // The page listener is registered before the data is requested, so the layout manager's
        // first callbacks can start playback once rows appear.
        initVideoListener()
        getVideoList()
    }

    override fun observer() {
        //视频列表
        viewModel.spaceVideoList.observe(this, Observer {
            if(it.isEmpty()){
                // An empty result tells the adapter there are no more pages; a non-empty one is
                // appended and load-more is marked complete.
                adapter!!.loadMoreEnd()
            }else{
                listInfoList.addAll(it)
                adapter?.let { adapter ->
                    adapter.loadMoreComplete()
                    adapter.notifyDataSetChanged()
                }
            }

            // Stops the spinner after 500 ms; findViewById returns null if the layout has no such
            // view.
            lifecycleScope.launch {
                delay(500)
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh) != null) {
                    //关闭刷新
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                }
            }
        })

        //他人相关视频列表
        viewModel.publicOrPraiseVideoList.observe(this, Observer {
            // Appends the page, rebinds all rows and jumps to the offset computed in initView.
            listInfoList.addAll(it)
            adapter!!.notifyDataSetChanged()
            var recyclerView = requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list)

            recyclerView.scrollToPosition(position)
            // After 500 ms the spinner stops and pull-to-refresh is switched off, so this screen
            // cannot be refreshed by swiping.
            lifecycleScope.launch {
                delay(500)
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isRefreshing = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh).isEnabled = false
            }
        })

        // Handles the like result for itemPosition. Example: praise_num 4 becomes 5 with is_praise
        // 1 on PRAISE_SUCCESS, and 3 with is_praise 0 on PRAISE_FAILED. Any other message changes
        // no counts, but the count label is still redrawn.
        viewModel.praiseMessage.observe(this, Observer {
            //点赞/取消点赞
            if (-1 != itemPosition) {
                var rv_qone_list = requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list)
                // findViewByPosition returns null for a row that is no longer laid out, so the
                // views found from it may be null; such a row is bound again from the list.
                val viewHolder = rv_qone_list.layoutManager?.findViewByPosition(itemPosition)
                var img_dz = viewHolder?.findViewById<LikeButton>(R.id.img_dz)
                var tvPraiseNum = viewHolder?.findViewById<TextView>(R.id.tv_dz_num)
                when (it) {
                    PRAISE_SUCCESS -> {
                        listInfoList[itemPosition].is_praise = 1
                        listInfoList[itemPosition].praise_num = listInfoList[itemPosition].praise_num + 1
                        // The button's own click runs only when it is not already liked, so its
                        // like effect is not played twice; isLiked is then forced true either way.
                        if (img_dz != null && !img_dz.isLiked) {
                            img_dz.onClick(img_dz);
                        }
                        img_dz?.isLiked = true;
                        // Posts FOLLOW_PRAISE_SPACE on the default EventBus so subscribers can
                        // react to the change.
                        EventBus.getDefault().post(EventCenter<Any>(EventConstant.FOLLOW_PRAISE_SPACE))
                    }
                    PRAISE_FAILED -> {
                        listInfoList[itemPosition].is_praise = 0
                        listInfoList[itemPosition].praise_num = listInfoList[itemPosition].praise_num - 1
                        img_dz?.isLiked = false;
                    }
                }
                // A positive count shows praise_num_Str; zero or below falls back to the fixed
                // label text.
                if (listInfoList[itemPosition].praise_num > 0) {
                    tvPraiseNum?.text = listInfoList[itemPosition].praise_num_Str
                } else {
                    tvPraiseNum?.text = "点赞"
                }
                if (viewHolder == null) adapter?.notifyItemChanged(itemPosition)
            }
        })

        //关注
        viewModel.followLiveData.observe(this, Observer {
            // On SUCCESS the row is marked as followed, and its follow icon, if laid out, is
            // swapped and faded to transparent over 1000 ms. Any other value is shown as a toast.
            if (it == SpaceViewModel.SUCCESS) {
                if (-1 != itemPosition) {
                    listInfoList[itemPosition].is_attention = 1
                     var rv_qone_list =  requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list)
                     val viewHolder = rv_qone_list.layoutManager?.findViewByPosition(itemPosition)
                     var check_gz =  viewHolder?.findViewById<ImageView>(R.id.check_gz)
                    if (check_gz != null) {
                        check_gz?.setImageResource(R.drawable.qone_dh)
                        check_gz?.animate()?.rotationX(0.5f)?.setDuration(1000)?.start()
                        check_gz?.animate()?.rotationY(0.5f)?.setDuration(1000)?.start()
                        check_gz?.animate()?.alpha(0.0f)?.setDuration(1000)?.start()
                    }
                    EventBus.getDefault().post(EventCenter<Any>(EventConstant.FOLLOW_PRAISE_SPACE))
                }
                // The toast is shown even when itemPosition is -1 and no row was updated.
                ToastUtils.showShort("关注成功.")
            } else {
                ToastUtils.showShort(it)
            }
        })

        viewModel.deleteSpaceLiveData.observe(this, Observer<String> {
            if (it == SpaceViewModel.SUCCESS) {
                // Removes the row saved by the share click that opened the delete confirmation.
                // notifyItemRemoved updates only that row instead of rebinding them all.
                listInfoList.removeAt(itemPosition)
                adapter!!.notifyItemRemoved(itemPosition)
                ToastUtils.showShort("刪除成功")
            } else {
                ToastUtils.showShort(it)
            }
        })


    }



    /**
     * 获取视频列表
     */
    private fun getVideoList() {
        // Results come back through publicOrPraiseVideoList, which appends them and scrolls to the
        // saved offset.
        viewModel.getPublicOrPraiseVideoList(circle_id, user_id, type, page)
    }


    /**
     * 点赞
     * @param videoId Int
     */
    private fun praiseVideo(videoId: Int) {
        viewModel.praiseVideo(videoId)
    }

    /**
     * 关注
     * @param userId Int
     */
    private fun followUser(userId: Int) {
        viewModel.followUser(userId)
    }

    /**
     * 删除空间
     */
     fun delSpace(circle_id: Int) {
        // Called from the confirm dialog in the share sheet; the result arrives in
        // deleteSpaceLiveData.
        viewModel.deleteSpace(circle_id)
    }

    /**
     * 分享弹框
     */
    private fun showShareDialog(
        position: Int,
        circle_id: Int
    ) {
        // Builds a new bottom sheet at full screen width on each call. The delete button opens a
        // confirmation that passes this row's circle id to delSpace, and tv_dismiss closes the
        // sheet.
        shareDialog =  CommonDialog.Builder(context)
            .setView(R.layout.dialog_mine_share)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
        .setOnClickListener(R.id.img_del_space,
            object : View.OnClickListener{
                override fun onClick(it: View) {
                    // Confirming requests the delete and closes only the confirmation; the share
                    // sheet stays open.
                    CustomDialog.showDialog(context, "是否确认删除?", "", object : CustomDialog.OnClickLinstener{
                        override fun sure(dialog: DialogInterface?) {
                            delSpace(circle_id)
                            dialog?.dismiss()
                        }

                        override fun cancel(dialog: DialogInterface?) {
                            dialog?.dismiss()
                        }

                    })
                }

            })
        .setOnClickListener(R.id.img_we_chat, object : View.OnClickListener{
            override fun onClick(it: View) {

                shareDialog.dismiss()
            }

        })
        .setOnClickListener(R.id.img_we_circle, object : View.OnClickListener{
            override fun onClick(it: View) {

                shareDialog.dismiss()
            }

        })
        .setOnClickListener(R.id.tv_dismiss, object : View.OnClickListener{
            override fun onClick(it: View) {
                shareDialog.dismiss()
            }

        })
            .create()

        // The delete button is made visible only for type 1; otherwise it keeps the visibility set
        // in the layout.
        val image_delspace =  shareDialog.getView<ImageView>(R.id.img_del_space)
        if (type == 1) {
            image_delspace.visibility = View.VISIBLE
        }
        shareDialog.show()
    }

    /**
     * 初始化视频列表监听
     */
    private fun initVideoListener() {
        /**
         * 划动切换视频
         */
        videoLayoutManager!!.setOnViewPagerListener(object : OnViewPagerListener {
            // Called once the layout manager has laid out its first page; it starts the video at
            // currentVideoPosition.
            @SuppressLint("LongLogTag")
            override fun onInitComplete() {
                Log.e(
                    "VideoLayoutManager",
                    "onInitComplete"
                )
                //自动播放第一条
                playVideo()
            }
            @SuppressLint("LongLogTag")
            override fun onPageRelease(isNext: Boolean, position: Int) {
                Log.e(
                    "VideoLayoutManager",
                    "isNext: $isNext"
                )
            }

            @SuppressLint("LongLogTag")
            override fun onPageSelected(position: Int, isBottom: Boolean) {
                Log.e(
                    "VideoLayoutManagerSel",
                    "position: $position"
                )
                // Returning here avoids releasing and restarting the same video when the same page
                // is reported again.
                if (currentVideoPosition == position) return
                currentVideoPosition = position
                playVideo()
            }
        })


    }

    /**
     * 播放视频
     */
    private fun playVideo() {
        // The previous player is paused and released first, so two videos never play at once.
        if (videoView != null) {
            videoView?.onVideoPause()
            videoView?.release()
            videoView = null
        }
        // Without an attached row there is no player to start; currentVideoPosition is kept for
        // the next call.
        if (requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list).getChildAt(0) == null) {
            return
        }
        val info = listInfoList[currentVideoPosition]
        // Example: height 480 uses the default ratio, while 1080, or 0 for an unknown height, uses
        // show type 4.
        if (info.height <= 720) {
            if (info.height > 0) {
                //默认显示比例
                GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
            } else {
                //未获取到视频高度,全屏显示
                GSYVideoType.setShowType(4)
            }
        } else {
            //全屏显示
            GSYVideoType.setShowType(4)
        }
        // Child 0 is taken as the row for currentVideoPosition, which relies on the paging layout
        // keeping the selected row as the first attached child.
        val itemView =
            requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list).getChildAt(0)


        videoView = itemView.findViewById<SpaceVideoPlayer>(R.id.video)
        videoView!!.setOnVideoPlayerStateListener(object : SpaceVideoPlayer.OnVideoPlayerStateListener {
            override fun onInitUi() {
                Log.d("MineSpaceFragment", "onInitUi")
            }

            override fun onPrepare() {
                // The loading view is shown from a coroutine on the main dispatcher, so the change
                // runs on the UI thread.
                lifecycleScope.launch(Dispatchers.Main) {
                    if (requireView().findViewById<LoadingView>(R.id.loading) != null) {
                        requireView().findViewById<LoadingView>(R.id.loading).visibility =
                            View.VISIBLE
                    }
                }
                Log.d("MineSpaceFragment", "onPrepare")
            }

            // Hides the loading view once playback starts, only if onPrepare had shown it.
            override fun onPlayer() {
                if (requireView().findViewById<LoadingView>(R.id.loading) != null) {
                    if (requireView().findViewById<LoadingView>(R.id.loading).visibility == View.VISIBLE) {
                        requireView().findViewById<LoadingView>(R.id.loading).visibility = View.GONE
                    }
                }
            }
        })
        // Playback starts 100 ms later through the player view's own message queue. The runnable
        // reads videoView when it runs.
        videoView?.postDelayed(object : Runnable {
            override fun run() {
                videoView!!.startPlayLogic()
            }
        }, 100)
    }

    /**
     * 释放视频
     * @param index
     */
    private fun releaseVideo(index: Int) {
        // The row at this child index must exist, or the non-null assertion throws. Its player is
        // released and the thumbnail is shown again.
        val itemView =
            requireView().findViewById<RecyclerViewAtViewPager2>(R.id.rv_qone_list).getChildAt(index)!!
        val mVideoView: StandardGSYVideoPlayer= itemView.findViewById(R.id.video)
        mVideoView.release()
        val imgThumb = itemView.findViewById<ImageView>(R.id.img_thumb)
        imgThumb.visibility = View.VISIBLE
    }


    override fun onResume() {
        super.onResume()
        // Restarts the player last chosen by playVideo; before the first playVideo call, videoView
        // is null and nothing happens.
        videoView?.startPlayLogic()
    }

    override fun onPause() {
        super.onPause()
        if (videoView != null) {
            videoView?.onVideoPause()
            // Stores the manager's current position, or 0 when the manager is null.
            currentPosition = videoView?.gsyVideoManager?.currentPosition ?: 0
            Log.d("MineSpaceFragment", "onPause: $currentPosition")
        }
    }

    companion object{
        /**
         * praiseMessage values are compared to these strings by equality, so they must match the
         * view model's messages exactly.
         */
        private const val PRAISE_SUCCESS = "点赞成功"
        private const val PRAISE_FAILED = "点赞取消"
    }
}
