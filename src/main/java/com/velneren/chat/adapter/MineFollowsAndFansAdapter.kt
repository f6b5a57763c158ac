/*
 * Binds follow and fan rows: the name, the avatar, a sex icon and a follow button whose text and
 * background follow the attention flag.
 */
package com.velneren.chat.adapter

import android.widget.ImageView
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.MineFollowsAndFansInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 关注/粉丝列表. tv_attention is the child click that follows or unfollows the row's user.
 */
class MineFollowsAndFansAdapter(
    data: List<MineFollowsAndFansInfo>
) : BaseQuickAdapter<MineFollowsAndFansInfo, BaseViewHolder>(R.layout.item_follow_fan, data) {
    override fun convert(helper: BaseViewHolder?, item: MineFollowsAndFansInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_name, item!!.username)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_head), R.mipmap.mask
            )
            // 1 male, 2 female, anything else no icon.
            helper.getView<ImageView>(R.id.img_sex).setImageResource(
                when (item.sex) {
                    1 -> R.drawable.mine_male
                    2 -> R.drawable.mine_girl
                    else -> 0
                }
            )
            helper.getView<TextView>(R.id.tv_attention).apply {
                // Both branches set the text and the background, so a reused row never mixes
                // states; attention 1 gives the unfollow style, and any other value gives the
                // follow style.
                if (item.attention == 1) {
                    text = "取消关注"
                    setBackgroundResource(R.drawable.shape_gray_5_radius)
                } else {
                    text = "+ 关注"
                    setBackgroundResource(R.drawable.shape_red_5_radius)
                }
            }
            helper.addOnClickListener(R.id.tv_attention)
        }
    }
}
