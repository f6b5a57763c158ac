/*
 * Binds the cover grid: each cell loads item.cover into its image through
 * GlideLoadImageErrorImgUtils, passing 0 as the last argument, and carries no text or clicks.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.MinePublicPraiseList
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 我的发布/我的点赞 视频封面宫格.
 */
class ScreenRecordingAdapter(
    data: List<MinePublicPraiseList>
) : BaseQuickAdapter<MinePublicPraiseList, BaseViewHolder>(R.layout.item_screen_recording, data) {
    override fun convert(helper: BaseViewHolder?, item: MinePublicPraiseList?) {
        if (helper != null) {
            GlideLoadImageUtils.GlideLoadImageErrorImgUtils(mContext, item!!.cover, helper.getView(R.id.img), 0)
        }
    }
}
