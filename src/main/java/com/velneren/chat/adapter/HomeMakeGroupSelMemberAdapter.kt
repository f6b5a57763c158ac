/*
 * Binds the strip of chosen members: each cell shows only the avatar loaded from item.head, with
 * no text and no click targets.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 已选成员头像条.
 */
class HomeMakeGroupSelMemberAdapter(
    data: List<FriendInfo>
) : BaseQuickAdapter<FriendInfo, BaseViewHolder>(R.layout.item_sel_member, data) {
    override fun convert(helper: BaseViewHolder?, item: FriendInfo?) {
        if (helper != null) {
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item!!.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
        }
    }
}
