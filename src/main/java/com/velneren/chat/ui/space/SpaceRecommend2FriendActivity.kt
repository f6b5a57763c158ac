/*
 * Lists the user's friends so that the user whose id comes in the launch bundle can be recommended
 * to one of them. onBundle stores that id, and friends arrive through the view model's
 * friendListLivaData. The recommended user is removed from the list before the adapter redraws.
 * Tapping a friend opens ChatWordActivity with the card id, the friend's details and FROM_CARD as
 * the origin.
 */
package com.velneren.chat.ui.space

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.mivivex.base.base.BaseActivity
import com.velneren.chat.R
import com.velneren.chat.adapter.SpaceRecommend2FriendAdapter
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.home.Stagger
import com.win.lib_net.model.NetResult

class SpaceRecommend2FriendActivity : BaseActivity<ChatViewModel, ViewDataBinding>() {
    private lateinit var adapter: SpaceRecommend2FriendAdapter
    private lateinit var stagger: Stagger
    /**
     * The adapter and the click handler share this instance, so a clicked position indexes the
     * same rows the adapter shows.
     */
    private var list: ArrayList<FriendInfo> = ArrayList()
    /**
     * Stays -1 until onBundle reads the launch bundle.
     */
    private var userId = -1

    override fun getLayoutResId(): Int = R.layout.activity_space_recommend2friend

    override fun onBundle(bundle: Bundle) {
        // The cast throws if "id" is missing or is not an Int.
        userId = bundle.get("id") as Int
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).text = "推荐给好友"
        stagger = Stagger()
        adapter = SpaceRecommend2FriendAdapter(list)
        findViewById<RecyclerView>(R.id.rv_space_recommend2friend).run {
            layoutManager = LinearLayoutManager(this@SpaceRecommend2FriendActivity)
            adapter = this@SpaceRecommend2FriendActivity.adapter
        }
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {
                // The position indexes the shared list directly.
                list[position].let {
                    val bundle = Bundle()
                    // card_id is the user being recommended, and id is the friend who receives the
                    // card.
                    bundle.putInt("card_id", userId)
                    bundle.putInt("id", it.id)
                    bundle.putString("nickname", it.username)
                    bundle.putInt("room_id", it.room_id)
                    bundle.putInt("type", 1)
                    bundle.putString("from", ChatWordActivity.FROM_CARD)
                    val intent = Intent(this@SpaceRecommend2FriendActivity, ChatWordActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        })
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
    }

    override fun initData() {
        queryFriend()
    }

    private fun queryFriend() {
        mViewModel.friendListLivaData.observe(this@SpaceRecommend2FriendActivity, object : Observer<NetResult<List<FriendInfo>>> {
            override fun onChanged(it: NetResult<List<FriendInfo>>?) {
                if (it is NetResult.Success) {
                    list.addAll(it.data)
                    // Hides the empty text first; the check below shows it again if the removal
                    // empties the list.
                    if (list.isNotEmpty()) {
                        findViewById<TextView>(R.id.tv_non_friend_data).visibility = View.GONE
                        list.run {
                            // Removing through the iterator avoids
                            // ConcurrentModificationException; e.g. ids [4, 7, 9] with userId 7
                            // leave [4, 9].
                            var iterator = this.iterator()
                            while (iterator.hasNext()) {
                                val value = iterator.next()
                                if (value.id == userId) {
                                    iterator.remove()
                                }
                            }
                        }

                    }

                    // Checked after the removal, so a list holding only the recommended user still
                    // shows the empty text.
                    if (list.size == 0) {
                        findViewById<TextView>(R.id.tv_non_friend_data).visibility = View.VISIBLE
                    }
                    // The transition must start before notifyDataSetChanged so the row changes
                    // animate with the stagger effect.
                    TransitionManager.beginDelayedTransition(findViewById(R.id.rv_space_recommend2friend), stagger)
                    adapter.notifyDataSetChanged()
                } else if (it is NetResult.Error) {
                    // On failure only a toast with the error message is shown, and the list is
                    // left as it was.
                    ToastUtils.showShort(it.exception.msg)
                }
            }

        })
    }
}
