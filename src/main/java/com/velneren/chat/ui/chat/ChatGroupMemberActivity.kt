/*
 * Shows the members of one group so the user can pick some and open a video session with them. The
 * group id arrives in the launch bundle, queryGroupMember asks ChatViewModel for the members, and
 * the observer loads them into memberList for the main list. Each tap toggles a member's isSelect
 * flag and rebuilds both selList (shown in the horizontal strip) and selMemberList (ids as
 * strings) from scratch. The subtitle button passes selMemberList to ChatGroupActivity with type 1
 * and closes this screen, while typing in the search field runs the main adapter's filter.
 */
package com.velneren.chat.ui.chat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.velneren.chat.R
import com.velneren.chat.adapter.HomeMakeGroupAdapter
import com.velneren.chat.adapter.HomeMakeGroupSelMemberAdapter
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.home.Stagger
import com.win.lib_net.model.NetResult
import android.content.Intent

class ChatGroupMemberActivity : BaseActivity<ChatViewModel, ViewDataBinding>() {

    /**
     * Backing list for the main adapter; the observer refills it in place rather than assigning a
     * new list.
     */
    private var memberList: ArrayList<FriendInfo> = arrayListOf()
    private var selList: ArrayList<FriendInfo> = arrayListOf()
    /**
     * Holds the same selection as selList but as id strings, built in the same loop so both stay
     * in step; selecting members with ids 3 and 7 gives ["3", "7"], and this is what is sent
     * onward.
     */
    private var selMemberList: ArrayList<String> = arrayListOf()
    private lateinit var adapter: HomeMakeGroupAdapter
    private lateinit var selMemberAdapter: HomeMakeGroupSelMemberAdapter
    private var groupId: Int = 0
    private var stagger: Stagger? = null

    override fun getLayoutResId(): Int = R.layout.activity_home_make_group

    override fun onBundle(bundle: Bundle) {
        // The extra must be present as an Int: a missing key yields null and the cast throws.
        groupId = bundle["id"] as Int
    }

    override fun initData() {

    }

    override fun initView() {
        stagger = Stagger()
        findViewById<TextView>(R.id.toolbar_title).text = "发起视频会话"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }

        adapter = HomeMakeGroupAdapter(memberList)
        findViewById<RecyclerView>(R.id.rv_member).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            // Only adds are overridden: the holder is reported finished at once and returning
            // false tells RecyclerView no add animation is pending, so new rows appear immediately
            // while other changes keep the default animations.
            it.itemAnimator = object : DefaultItemAnimator() {
                override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
                    dispatchAddFinished(holder);
                    dispatchAddStarting(holder);
                    return false
                }
            }
        }

        // The lambda reads selMemberAdapter only when a click happens, by which time the
        // assignment below has run.
        adapter.setOnItemChildClickListener { _, _, position ->
            memberList[position].isSelect = !memberList[position].isSelect
            // Rebuilding from memberList instead of adding or removing just the tapped item keeps
            // the selection in member-list order and never duplicates an entry.
            selList.clear()
            selMemberList.clear()
            for (member in memberList) {
                if (member.isSelect) {
                    selList.add(member)
                    selMemberList.add(member.id.toString())
                }
            }
            selMemberAdapter.notifyDataSetChanged()
        }


        selMemberAdapter = HomeMakeGroupSelMemberAdapter(selList)
        findViewById<RecyclerView>(R.id.rv_sel_member).let {
            it.adapter = selMemberAdapter
            it.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        }

        findViewById<TextView>(R.id.toolbar_subtitle).let {
            it.visibility = View.VISIBLE
            it.text = "开始视频"
            it.setOnClickListener {
                // With nothing selected only a toast is shown and no screen is started.
                if (selList.size <= 0) {
                    ToastUtils.showShort("请先选择视频用户")
                } else {
                    val bundle = Bundle()
                    bundle.putInt("type", 1)
                    // An ArrayList is Serializable, so the whole id list travels as one extra.
                    bundle.putSerializable("member", selMemberList)
                    val intent = Intent(this, ChatGroupActivity::class.java).apply {
                        putExtras(bundle)
                    }
                    startActivity(intent)
                    // Finishing removes the picker, so going back from the group screen does not
                    // return here.
                    finish()
                }
            }
        }

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, deletions included; cleared text is passed as an empty
                // string.
                adapter.filter.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        queryGroupMember()
    }

    override fun observer() {
        mViewModel.groupMemberLiveData.observe(this, Observer{
            when (it) {
                is NetResult.Success -> {
                    // Clearing before addAll replaces the previous result instead of appending to
                    // it.
                    memberList.clear()
                    memberList.addAll(it.data)
                    adapter.notifyDataSetChanged()
                }
                is NetResult.Error -> ToastUtils.showShort(it.exception.msg)
            }
        })
    }


    private fun queryGroupMember() {
        val params = HashMap<String, Int>(1)
        // Relies on onBundle having set groupId; otherwise the default 0 is sent.
        params["group_id"] = groupId
        mViewModel.queryGroupMember(params)
    }
}
