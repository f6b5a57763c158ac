/*
 * Lists a user's videos in a two-column grid with paged loading and opens MineSpaceActivity on a
 * tap. initView reads the type and user id that newInstance stored, then wires the adapter, item
 * clicks and the observer on publicOrPraiseList. onResume requests page 1 and load-more requests
 * the next page. The observer clears the list for page 1 and appends for later pages, so page must
 * change before each request.
 */
package com.velneren.chat.ui.mine.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.adapter.ScreenRecordingAdapter
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.entity.MinePublicPraiseList
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.ui.mine.MineSpaceActivity
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import kotlinx.android.synthetic.main.fragment_mine_video.*
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MineVideoFragment : BaseKotlinFragment() {

    companion object {
        /**
         * userId must be non-null; a null throws here through the !! operator.
         */
        fun newInstance(type:Int,userId:Int?): MineVideoFragment {
            val args = Bundle()
            args.putInt("type", type)
            args.putInt("userId", userId!!)
            val fragment = MineVideoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var viewModel:MineViewModel
    private var videoList = arrayListOf<MinePublicPraiseList>()
    private lateinit var screenRecordingAdapter: ScreenRecordingAdapter

    private var types = 1

    private var userId = -1


    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_video
    }



    /**
     * 1-based page number that the observer reads to tell a first page from a later one.
     */
    private var page = 1

    override fun initView() {


        viewModel = getViewModel()

        types = arguments?.getInt("type")!!
        userId = arguments?.getInt("userId")!!


        screenRecordingAdapter = ScreenRecordingAdapter(videoList)

        screenRecordingAdapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener{
            override fun onLoadMoreRequested() {
                // Bump before requesting so the observer sees a later page and appends rather than
                // clearing.
                page++
                getPublicOrPraiseVideoList()
            }
        },rv_mine_video)


        rv_mine_video.setHasFixedSize(true)
        RclViewHelp.initRcLmGrid(context,rv_mine_video,2,screenRecordingAdapter)

        screenRecordingAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {

            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View, position: Int) {



                val bundle = Bundle()
                bundle.putInt("position", position)
                bundle.putInt("type", types)
                // position indexes videoList, the list the adapter was built on, to pick the
                // circle_id of the tapped item.
                bundle.putInt("circle_id",videoList.get(position).circle_id)
                bundle.putInt("user_id",userId)
                val intent = Intent(activity, MineSpaceActivity::class.java)
                intent.putExtras(bundle)

                val imageView = view.findViewById<ImageView>(R.id.img)
                // A zero start offset and size make the new activity grow out of the tapped item's
                // image.
                val optionsCompat = android.app.ActivityOptions.makeScaleUpAnimation(imageView, 0, 0, 0, 0)

                ActivityCompat.startActivity(requireContext(), intent, optionsCompat.toBundle())
            }
        })

        viewModel.publicOrPraiseList.observe(this, Observer {

            // For example, after a resume with page 1 and ten items returned, the old list is
            // cleared and the ten are added; an empty page 2 then calls loadMoreEnd, so no further
            // pages are requested.
            if(page == 1){
                videoList.clear()
            }

            if(it.isEmpty()){
                if(page == 1){
                    // The list was cleared but there is nothing to add, so refresh to drop the
                    // stale items.
                    screenRecordingAdapter.notifyDataSetChanged()
                }
                screenRecordingAdapter.loadMoreEnd()
            }else{
                screenRecordingAdapter.addData(it)
                screenRecordingAdapter.loadMoreComplete()
            }

        })
    }
    override fun onResume() {
        // Reset first so returning here reloads from page 1.
        page = 1
        super.onResume()
        getPublicOrPraiseVideoList()

    }

    private fun getPublicOrPraiseVideoList() {
        viewModel.getPublicOrPraiseList(userId,page,types)
    }
}
