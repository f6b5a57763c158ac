/*
 * Lets the user pick friends who are not yet in a group and invite them to it. The group id comes
 * from the "gid" extra; queryFriend asks ChatViewModel for the non-member friends, and the
 * observer appends them to list with a staggered transition. Taps toggle isSelect and rebuild
 * selList for the horizontal strip, while addMember2Group reads the flags from list at submit time
 * and sends the chosen ids as one comma-separated string. A success result posts a MEMBER_TO_GROUP
 * event on the default EventBus and closes the screen; any other result is shown as a toast.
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
import androidx.transition.TransitionManager
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.velneren.chat.R
import com.velneren.chat.adapter.HomeMakeGroupAdapter
import com.velneren.chat.adapter.HomeMakeGroupSelMemberAdapter
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.home.Stagger
import org.greenrobot.eventbus.EventBus

/**
 * description： 好友添加到群聊
 */
class GroupMemberAddActivity : BaseActivity<ChatViewModel, ViewDataBinding>() {

    private var list: ArrayList<FriendInfo> = arrayListOf()
    private var selList: ArrayList<FriendInfo> = arrayListOf()
    private lateinit var adapter: HomeMakeGroupAdapter
    private lateinit var selMemberAdapter: HomeMakeGroupSelMemberAdapter
    private var gid = 0
    /**
     * Must exist before the first groupNotMemberLiveData emission, which hands it to the
     * transition.
     */
    private lateinit var stagger: Stagger

    override fun getLayoutResId(): Int = R.layout.activity_home_make_group

    override fun initData() {

    }

    override fun onBundle(bundle: Bundle) {
        // The extra must be present as an Int, or the cast throws.
        gid = bundle["gid"] as Int
    }

    override fun initView() {
        stagger = Stagger()
        findViewById<TextView>(R.id.toolbar_title).text = "添加好友"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }

        adapter = HomeMakeGroupAdapter(list)
        findViewById<RecyclerView>(R.id.rv_member).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
            // Skips only the add animation by reporting it finished at once and returning false,
            // so no add animation is left pending.
            it.itemAnimator = object : DefaultItemAnimator() {
                override fun animateAdd(holder: RecyclerView.ViewHolder?): Boolean {
                    dispatchAddFinished(holder);
                    dispatchAddStarting(holder);
                    return false
                }
            }
        }

        // Only the strip's list is rebuilt here; the ids to send are collected later from the
        // flags in list, so selList affects display alone.
        adapter.setOnItemChildClickListener { _, _, position ->
            list[position].isSelect = !list[position].isSelect
            selList.clear()
            for (member in list) {
                if (member.isSelect) {
                    selList.add(member)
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
            it.text = "添加"
            it.setOnClickListener {
                // No empty-selection check happens here, so with nothing chosen member_id is sent
                // as an empty string.
                addMember2Group()
            }
        }

        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Filters on every edit, including when the field is cleared.
                adapter.filter.filter(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        queryFriend()
    }

    override fun observer() {
        mViewModel.groupInviteMemberLiveData.observe(this, Observer{
            // The result is a String compared with ChatViewModel.SUCCESS; any other value is shown
            // as the message.
            if (it == ChatViewModel.SUCCESS) {
                // Posted before finish(), carrying only the constant and no data.
                EventBus.getDefault().post(EventCenter<Any>(EventConstant.MEMBER_TO_GROUP))
                ToastUtils.showShort("添加成功")
                finish()
            } else {
                ToastUtils.showShort(it)
            }

        })

        mViewModel.groupNotMemberLiveData.observe(this, Observer{
            // Appends rather than replaces, so list holds every batch delivered so far.
            list.addAll(it)
            // beginDelayedTransition has to come before notifyDataSetChanged so the Stagger
            // transition records the layout before the new rows appear.
            TransitionManager.beginDelayedTransition(findViewById<RecyclerView>(R.id.rv_member), stagger)
            adapter.notifyDataSetChanged()
        })
    }

    private fun queryFriend() {
        mViewModel.groupNotMemberList(gid)
    }

    private fun addMember2Group() {
        // Grows by "id," for each selected member; ids 3 and 7 give "3,7,".
        var id = ""
        for (member in list) {
            if (member.isSelect) {
                id += "${member.id},"
            }
        }

        val params = HashMap<String, Any>(1)
        // Drops the trailing comma, turning "3,7," into "3,7"; the emptiness check avoids
        // substring(0, -1), which would throw when nothing is selected.
        params["member_id"] = if (id.isNotEmpty()) id.substring(0, id.length - 1) else ""
        params["group_id"] = gid
        mViewModel.groupInviteMember(params)
    }
}
