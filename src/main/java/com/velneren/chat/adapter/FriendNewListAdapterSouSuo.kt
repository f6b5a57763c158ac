/*
 * Binds user search results to the shared item_friend row, showing the phone number where the
 * request list shows a caption. The type field, which is 1 until setType changes it, decides on
 * every bind whether the tianjia button is visible.
 */
package com.velneren.chat.adapter

import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.FriendNewListInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 搜索用户结果. Type 2 (search screen) hides the add button; other types show it.
 */
class FriendNewListAdapterSouSuo(
    data: List<FriendNewListInfo>
) : BaseQuickAdapter<FriendNewListInfo, BaseViewHolder>(R.layout.item_friend, data) {

    private var type = 1

    fun setType(type: Int) {
        this.type = type
    }

    override fun convert(helper: BaseViewHolder?, item: FriendNewListInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.username)
                .setText(R.id.tv_info, item.phone)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
            // setType does not refresh the rows, so call it before binding or follow it with a
            // notify.
            helper.getView<View>(R.id.tianjia).visibility = if (type == 2) View.GONE else View.VISIBLE
            helper.addOnClickListener(R.id.tianjia)
        }
    }
}
