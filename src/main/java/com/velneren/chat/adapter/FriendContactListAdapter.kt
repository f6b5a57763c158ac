/*
 * Fills the home contact grid: types one to three share the contact tile layout, and type four
 * uses the request layout, chosen through the item types registered in init. Every tile gets a
 * name and an avatar. Request cards only add accept and reject child clicks, while other tiles
 * fill an info line and a badge according to their type and tint pinned tiles gray.
 */
package com.velneren.chat.adapter

import android.graphics.Color
import android.view.View

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 首页联系人宫格. type 1 friend, 2 group, 3 phone contact, 4 new-friend request card.
 */
class FriendContactListAdapter(
    data: List<FriendListInfo>
) : BaseMultiItemQuickAdapter<FriendListInfo, BaseViewHolder>(data) {

    init {
        addItemType(FriendListInfo.ITEM_TYPE_ONE, R.layout.item_friend_contact)
        addItemType(FriendListInfo.ITEM_TYPE_TWO, R.layout.item_friend_contact)
        addItemType(FriendListInfo.ITEM_TYPE_THREE, R.layout.item_friend_contact)
        addItemType(FriendListInfo.ITEM_TYPE_FOUR, R.layout.item_friend_request)
    }

    override fun convert(helper: BaseViewHolder?, item: FriendListInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.name)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
            // Request cards return here, so the badge and background code below never runs for
            // them.
            if (item.type == FriendListInfo.ITEM_TYPE_FOUR) {
                helper.addOnClickListener(R.id.img_agree, R.id.img_reject)
                return
            }
            // The badge shows unread messages for friends and groups, and the add state of a
            // phone contact (cate 0 unregistered, 1 addable, else already friends).
            var badge = if (item.unread_num > 0) "${item.unread_num}" else ""
            when (item.type) {
                FriendListInfo.ITEM_TYPE_ONE -> helper.setText(R.id.tv_info, item.time)
                FriendListInfo.ITEM_TYPE_TWO -> helper.setText(R.id.tv_info, "${item.member_num}人")
                else -> {
                    helper.setText(R.id.tv_info, item.phone)
                    // For phone contacts the badge always has text, so it is always shown,
                    // whatever unread_num held.
                    badge = when (item.cate) {
                        0 -> "未注册"
                        1 -> "添加"
                        else -> "已添加"
                    }
                }
            }
            helper.setText(R.id.tv_badge, badge)
            helper.getView<View>(R.id.tv_badge).visibility = if (badge.isEmpty()) View.GONE else View.VISIBLE
            // Conversations set on top get a gray tile.
            helper.itemView.setBackgroundColor(if (item.isIs_top() == 1) Color.parseColor("#EEEEEE") else Color.WHITE)
        }
    }
}
