/*
 * Shows a group's members in a five-column grid with a trailing entry that opens
 * GroupMemberAddActivity; tapping any other member opens SpacePersonalInfoActivity for that id.
 * The member list is fetched through ChatViewModel from initView and again on each MEMBER_TO_GROUP
 * event, and the LiveData observer refills memberList in place so the adapter, which shares that
 * list, sees the new members. Leaving the group asks for confirmation and calls exitGroup, and its
 * result posts EXIT_GROUP and closes the screen.
 */
package com.velneren.chat.ui.chat

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.velneren.chat.R
import com.velneren.chat.adapter.ChatGroupMemberAdapter
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.help.RclViewHelp
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.velneren.chat.view.CustomDialog
import com.win.lib_net.model.NetResult
import org.greenrobot.eventbus.EventBus

class ChatGroupDetailsActivity : BaseActivity<ChatViewModel, ViewDataBinding>()  {
    var groupId:Int =0;
    var groupName:String="";
    /**
     * The adapter shares this list. It is cleared and refilled, never replaced, so
     * notifyDataSetChanged shows the new content.
     */
    private var memberList: ArrayList<FriendInfo> = arrayListOf()
    private lateinit var adapter: ChatGroupMemberAdapter
    override fun getLayoutResId(): Int = R.layout.activity_group_member


    override fun onBundle(bundle: Bundle) {
        // The bundle must hold "id" as an Int and "group_name" as a String, or these casts throw.
        groupId= bundle.get("id")as Int
        groupName= bundle.get("group_name")as String

    }
    override fun initView() {
        adapter = ChatGroupMemberAdapter(memberList)

        RclViewHelp.initRcLmGrid(this@ChatGroupDetailsActivity, findViewById(R.id.rv_member), 5, adapter)

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {


            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?, position: Int) {

                val member=memberList[position]

                // Id 0 marks the add-member entry; any other id opens that member's profile.
                if (member.id==0){
                    val bundle = Bundle()

                    bundle.putInt("gid",groupId)
                    val intent = Intent(this@ChatGroupDetailsActivity, GroupMemberAddActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }else{
                    val bundle = Bundle()
                    bundle.putInt("id", memberList[position].id)
                    val intent = Intent(this@ChatGroupDetailsActivity, SpacePersonalInfoActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }

            }
        })

        findViewById<Button>(R.id.btn_exit_group).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                CustomDialog.showDialog(this@ChatGroupDetailsActivity,
                    "退出该群?","@"+groupName+"\n\n",
                    object : CustomDialog.OnClickLinstener {
                        override fun sure(dialog: DialogInterface?) {
                            // The outcome comes back through exitGroupLiveData, handled in
                            // observer.
                            mViewModel.exitGroup(groupId)
                        }

                        override fun cancel(dialog: DialogInterface?) {
                            dialog?.dismiss()

                        }

                    })


            }


        })
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener(){
            finish()
        }
        queryMember()
    }

    override fun initData() {

    }

    override fun observer() {
        mViewModel.exitGroupLiveData
            .observe(this, object : Observer<Boolean> {
                // Runs on any emitted value, true or false: other screens are told through
                // EventBus, then this one closes.
                override fun onChanged(data: Boolean?) {

                    EventBus.getDefault().post(EventCenter<Any>(EventConstant.EXIT_GROUP))
                    finish()

                }
            })
        mViewModel.groupMemberLiveData
            .observe(this, object : Observer<NetResult<out List<FriendInfo>>> {
                override fun onChanged(result: NetResult<out List<FriendInfo>>?) {


                    when (result) {
                        is NetResult.Success -> {
                            memberList.clear()
                            memberList.addAll(result.data)

                            // Trailing add-member entry, which is why the title subtracts one. For
                            // example, 3 fetched members give a list size of 4, and the title
                            // shows 3.
                            memberList.add(FriendInfo())
                            var title=findViewById<TextView>(R.id.toolbar_title)
                            title.text = "群成员("+(memberList.size-1) +") 人"
                            adapter.notifyDataSetChanged()

                        }
                        is NetResult.Error -> {
                            // On failure the previous list stays on screen and only a toast is
                            // shown.
                            ToastUtils.showShort(result.exception.getMsg())
                        }
                        null -> {}
                    }
                }
            })
    }

    override fun onEventComing(event: EventCenter<*>?) {
        super.onEventComing(event)
        if (event != null) {

            // Event MEMBER_TO_GROUP triggers a fresh query of the member list.
            if (event.getEventCode() == EventConstant.MEMBER_TO_GROUP) {
                queryMember()
            }
        }
    }

    /**
     * Sends group_id as the only parameter. The result arrives in groupMemberLiveData.
     */
    private fun queryMember() {

        var map=HashMap<String,Int>(1)
        map["group_id"]=groupId
        mViewModel.queryGroupMember(map)
    }

}
