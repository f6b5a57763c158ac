/*
 * Shows one user's follows (type 1) or fans (type 2) in a paged list, where each row can toggle
 * attention on that user. The first load asks for page 1; each load-more request raises page and
 * asks again. Every result is appended to followsAndFansList, which the adapter shares. A click on
 * a row's child view records the row index and sends an attention request. When isAttention
 * reports back, type 1 removes that row and type 2 flips its attention flag, and each posts
 * FOLLOW_PRAISE_SPACE. A click on the row itself opens that user's space page.
 */
package com.velneren.chat.ui.mine.fragment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.velneren.chat.R
import com.velneren.chat.adapter.MineFollowsAndFansAdapter
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.entity.MineFollowsAndFansInfo
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import kotlinx.android.synthetic.main.fragment_mine_video.*
import org.greenrobot.eventbus.EventBus
import org.koin.androidx.viewmodel.ext.android.getViewModel

class MineFollowsAndFansFragment : BaseKotlinFragment() {
    /**
     * Set from the arguments to 1 or 2; any other value registers no observers and loads nothing.
     */
    private var type : Int = 1
    /**
     * Next page to request; it starts at 1 and only ever grows.
     */
    private var page : Int = 1
    private var userId : Int = -1
    /**
     * Both position and itemPosition hold the last clicked row: the type 1 observer reads
     * itemPosition and the type 2 observer reads position, and each stays -1 until the first child
     * click.
     */
    private var position : Int = -1
    private var itemPosition : Int = -1
    private lateinit var viewModel: MineViewModel
    /**
     * The adapter gets this same list object, so appending here and then notifying is how new rows
     * reach the screen.
     */
    private var followsAndFansList = ArrayList<MineFollowsAndFansInfo>()
    private lateinit var mineFollowsAndFansAdapter: MineFollowsAndFansAdapter

    companion object {
        fun newInstance(userId: Int,type: Int) : MineFollowsAndFansFragment {
            val bundle = Bundle()
            bundle.putInt("type", type)
            bundle.putInt("userId", userId)
            val fragment = MineFollowsAndFansFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_video
    }

    override fun initView() {
        viewModel = getViewModel()
        // Missing arguments yield null and the cast to Int throws; newInstance always puts both
        // keys.
        type = arguments?.get("type") as Int
        userId = arguments?.get("userId") as Int
        mineFollowsAndFansAdapter = MineFollowsAndFansAdapter(followsAndFansList)
        mineFollowsAndFansAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                itemPosition = position
                this@MineFollowsAndFansFragment.position = position
                // The request uses the row's user_id, and its outcome arrives through
                // viewModel.isAttention.
                viewModel.attentionUser(followsAndFansList[position].user_id)
            }
        })
        mineFollowsAndFansAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener{
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                val bundle = Bundle()
                bundle.putInt("id", followsAndFansList[position].user_id)
                activity?.let {
                    val intent = Intent(activity,SpacePersonalInfoActivity::class.java)
                    intent.putExtras(bundle)
                    activity?.startActivity(intent)
                }
            }

        })
        mineFollowsAndFansAdapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // The page is raised before the request, so after the first load the next call
                // asks for page 2.
                page++
                getMineFollowsOrFans(type)
            }

        }, rv_mine_video)
        RclViewHelp.initRcLmVerticalNoSpace(context, rv_mine_video, mineFollowsAndFansAdapter)
        mineFollowsAndFansAdapter.setEmptyView(R.layout.layout_default)

        if (type == 1) {
            viewModel.mineFollowOrFanList.observe(this, Observer {
                // An empty page, for example page 3 with no rows, calls loadMoreEnd so no further
                // load-more requests fire, and addAll then adds nothing.
                if (it.isEmpty()) {
                    mineFollowsAndFansAdapter.loadMoreEnd()
                } else mineFollowsAndFansAdapter.loadMoreComplete()
                followsAndFansList.addAll(it)
                mineFollowsAndFansAdapter.notifyDataSetChanged()
            })
            viewModel.isAttention.observe(this, Observer {
                // A completed attention toggle drops the clicked row, then posts event FOLLOW_PRAISE_SPACE even
                // when no row was removed.
                if (itemPosition != -1) {
                    followsAndFansList.removeAt(itemPosition)
                    mineFollowsAndFansAdapter.notifyItemRemoved(itemPosition)
                }
                EventBus.getDefault().post(EventCenter<Any>(EventConstant.FOLLOW_PRAISE_SPACE))
            })
            getMineFollowsOrFans(1)
        }
        if (type == 2) {
            viewModel.mineFollowOrFanList.observe(this, Observer {
                if (it.isEmpty()) {
                    mineFollowsAndFansAdapter.loadMoreEnd()
                } else mineFollowsAndFansAdapter.loadMoreComplete()
                followsAndFansList.addAll(it)
                mineFollowsAndFansAdapter.notifyDataSetChanged()
            })
            viewModel.isAttention.observe(this, Observer {
                // Here the row stays; circle/attention toggles, so its attention flips.
                if (position != -1) {
                    EventBus.getDefault().post(EventCenter<Any>(EventConstant.FOLLOW_PRAISE_SPACE))
                    // attention is treated as 0 or 1: a row at 1 becomes 0 and a row at 0 becomes
                    // 1.
                    followsAndFansList[position].attention = 1 - followsAndFansList[position].attention
                    mineFollowsAndFansAdapter.notifyDataSetChanged()
                }
            })
            getMineFollowsOrFans(2)
        }

    }

    /**
     * The parameter type shadows the field. The load-more call passes the field, and the first
     * loads pass the literal 1 or 2, which matches the field in the branch that runs.
     */
    private fun getMineFollowsOrFans(type: Int) {
        LogUtils.dTag("MineFollowsAndFansFragment","type : $type   userId:${userId}")
        viewModel.getMineFollowsOrFans(userId,page, type)
    }
}
