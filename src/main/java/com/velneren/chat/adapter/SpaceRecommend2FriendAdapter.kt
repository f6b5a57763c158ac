/*
 * Lists friends on the shared item_friend row with the name and avatar only. tv_info is never set
 * here, so it keeps what the layout defines, and no child clicks are registered.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 推荐给好友: friends to send the card to.
 */
class SpaceRecommend2FriendAdapter(
    data: List<FriendInfo>
) : BaseQuickAdapter<FriendInfo, BaseViewHolder>(R.layout.item_friend, data) {
    override fun convert(helper: BaseViewHolder?, item: FriendInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.username)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
        }
    }
}
