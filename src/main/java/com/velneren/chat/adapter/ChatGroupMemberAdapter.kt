/*
 * Binds FriendInfo entries to group member cells. An entry with id 0 is drawn as the add button
 * with its name hidden. Every other entry shows its username and a circular avatar loaded from
 * head, with the mask image shown if loading fails.
 */
package com.velneren.chat.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.utils.GlideLoadImageUtils

class ChatGroupMemberAdapter(
    data: List<FriendInfo>
) : BaseQuickAdapter<FriendInfo, BaseViewHolder>(R.layout.item_group, data) {
    override fun convert(helper: BaseViewHolder?, item: FriendInfo?) {
        if (helper != null) {
            // id 0 marks the add slot, and a null item throws here.
            if (item!!.id == 0) {
                // INVISIBLE keeps the name's space, so the add cell lines up with the member
                // cells.
                helper.getView<TextView>(R.id.tv_name).visibility = View.INVISIBLE
                helper.getView<ImageView>(R.id.ic_image).setImageResource(R.drawable.group_add)
            } else {
                helper.getView<TextView>(R.id.tv_name).text = item.username
                // Cells are recycled, so a cell that was the add slot would keep a hidden name
                // without this reset.
                helper.getView<TextView>(R.id.tv_name).visibility = View.VISIBLE
                GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                    mContext, item.head,
                    helper.getView<ImageView>(R.id.ic_image), R.mipmap.mask
                )
            }
        }
    }
}
