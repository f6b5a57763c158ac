/*
 * Binds each received request to the shared item_friend row: the username, a fixed request caption
 * and the avatar loaded from head. No child clicks are registered, so the row has no tap targets
 * of its own here.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 收到的好友请求. Accept and delete are the swipe menus of the list.
 */
class FriendNewListAdapter(
    data: List<FriendNewListInfo>
) : BaseQuickAdapter<FriendNewListInfo, BaseViewHolder>(R.layout.item_friend, data) {
    override fun convert(helper: BaseViewHolder?, item: FriendNewListInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.username)
                .setText(R.id.tv_info, "请求添加你为好友")
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
        }
    }
}
