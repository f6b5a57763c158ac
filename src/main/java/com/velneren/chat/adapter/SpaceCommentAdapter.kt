/*
 * Binds each comment row: the username, the comment text and create_time go into three text views
 * in one chained call, and then the avatar is loaded from head into img_head. No child clicks are
 * registered.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.QoneCommentInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 评论列表.
 */
class SpaceCommentAdapter(
    data: List<QoneCommentInfo>
) : BaseQuickAdapter<QoneCommentInfo, BaseViewHolder>(R.layout.item_space_comment, data) {
    override fun convert(helper: BaseViewHolder?, item: QoneCommentInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.username)
                .setText(R.id.tv_content, item.comment)
                .setText(R.id.tv_time, item.create_time)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
        }
    }
}
