/*
 * Builds a group chat from the user's friends. It loads the friend list through ChatViewModel into
 * a checklist that the user can filter by typing. Tapping a friend toggles its selection, and the
 * selected friends are mirrored in a horizontal strip. "完成" opens a dialog asking for a group
 * name, then sends the selected ids and the name to createGroup. `list` holds the selection state:
 * the item click flips `isSelect`, `selList` is rebuilt from those flags, and makeGroup reads them
 * again. A successful create tells HomeFragment to refresh and closes the screen.
 */
package com.velneren.chat.ui.home

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.widget.dialog.CommonDialog
import com.velneren.chat.R
import com.velneren.chat.adapter.HomeMakeGroupAdapter
import com.velneren.chat.adapter.HomeMakeGroupSelMemberAdapter
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.win.lib_net.model.NetResult

class HomeMakeGroupActivity
    : BaseActivity<ChatViewModel, ViewDataBinding>() {

    // Holds every loaded friend and backs the main adapter. The selection lives in each entry's
    // `isSelect` flag.
    private var list = ArrayList<FriendInfo>()
    // Holds the selected FriendInfo objects from `list`, in list order. It backs the horizontal
    // strip.
    private var selList = ArrayList<FriendInfo>()
    private lateinit var adapter: HomeMakeGroupAdapter
    private lateinit var selMemberAdapter: HomeMakeGroupSelMemberAdapter
    private lateinit var commonDialog: CommonDialog

    override fun getLayoutResId(): Int {
        return R.layout.activity_home_make_group
    }

    override fun initData() {

    }

    override fun onBundle(bundle: Bundle) {

    }

    // Transition run on rv_member when the friend list arrives.
    private lateinit var stagger: Stagger

    override fun initView() {
        stagger = Stagger()

        findViewById<TextView>(R.id.toolbar_title).text = "发起群聊"
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
        adapter = HomeMakeGroupAdapter(list)
        findViewById<RecyclerView>(R.id.rv_member).run {
            layoutManager = LinearLayoutManager(this@HomeMakeGroupActivity)
            adapter = this@HomeMakeGroupActivity.adapter
            itemAnimator = object : DefaultItemAnimator() {
                // Added items are shown at once instead of being animated in
                override fun animateAdd(holder: RecyclerView.ViewHolder?) =
                    false.also {
                        dispatchAddFinished(holder)
                        dispatchAddStarting(holder)
                    }
            }
        }
        // The toggle is followed by a full rebuild of `selList`, so the strip keeps list order
        // with no duplicates. For example, selecting the third friend and then the first gives
        // [first, third].
        this.adapter.setOnItemChildClickListener { adapter, view, position ->
            list[position].isSelect = !list[position].isSelect
            selList.clear()
            list.forEach {
                if (it.isSelect) selList.add(it)
            }
            selMemberAdapter.notifyDataSetChanged()
        }

        selMemberAdapter = HomeMakeGroupSelMemberAdapter(selList)
        findViewById<RecyclerView>(R.id.rv_sel_member).apply {
            adapter = selMemberAdapter
            layoutManager =
                LinearLayoutManager(this@HomeMakeGroupActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        findViewById<TextView>(R.id.toolbar_subtitle).apply {
            visibility = View.VISIBLE
            text = "完成"
            setOnClickListener {
                showEditDialog()
            }
        }
        findViewById<EditText>(R.id.et_phone).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The filtering itself is done by the adapter's own Filter, using the full
                    // typed text.
                    adapter.filter.filter(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })
        }
        // Registers the observer on `friendListLivaData` before the create-group observer.
        queryFriend()
        // On success it sets HomeFragment's refreshData to true, shows the server message and
        // closes the screen. An error only shows its message.
        mViewModel.createGroupLiveData.observe(this) {
            if (it is NetResult.Success) {
                HomeFragment.instance.refreshData.value = true
                ToastUtils.showShort(it.msg)
                finish()
            } else if (it is NetResult.Error) {
                ToastUtils.showShort(it.exception.msg)
            }
        }
    }

    private fun queryFriend() {
        mViewModel.friendListLivaData.observe(this) { it ->
            if (it is NetResult.Success) {
                // Each Success emission is appended to `list`, not used to replace it.
                list.addAll(it.data)
                // The delayed transition starts before notifyDataSetChanged, so the resulting
                // layout change is animated with `stagger`.
                TransitionManager.beginDelayedTransition(
                    findViewById(R.id.rv_member),
                    stagger
                )
                adapter.notifyDataSetChanged()
            } else if (it is NetResult.Error) {
                ToastUtils.showShort(it.exception.msg)
            }
        }
    }

    // Joins the selected ids with commas and removes the last comma. Ids 3 and 7 give "3,7," and
    // then "3,7"; with nothing selected, "member_id" is an empty string.
    private fun makeGroup(name: String) {
        var id = ""
        list.forEach {
            if (it.isSelect) {
                id += "${it.id},"
            }
        }
        val map = HashMap<String, String>(1)

        map.put("member_id", if (id.isNotEmpty()) id.dropLast(1) else "")
        map.put("name", name)
        mViewModel.createGroup(map)

    }

    private lateinit var editTextInfo: EditText
    // The width uses integer division: a 1080 px screen gives 1080/10*7 = 756 px.
    private fun showEditDialog() {
        commonDialog = CommonDialog.Builder(this)
            .setView(R.layout.layout_make_group_name)
            .setWidth(ScreenUtils.getAppScreenWidth() / 10 * 7)
            .center()
            .setOnClickListener(
                R.id.card_sure,
                View.OnClickListener {
                    // An empty name shows a toast and sends no request. The dialog is dismissed
                    // either way.
                    if (editTextInfo.text.toString().length == 0) {
                        ToastUtils.showShort("请填写群名称")
                    } else {
                        makeGroup(editTextInfo.text.toString())
                    }
                    commonDialog.dismiss()
                })
            .create()
        // The field is looked up from the built dialog before it is shown, so the card_sure
        // handler can read it when tapped.
        editTextInfo = commonDialog.getView(R.id.et_group_name)
        commonDialog.show()
    }
}
