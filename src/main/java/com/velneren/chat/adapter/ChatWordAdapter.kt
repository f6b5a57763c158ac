/*
 * Binds chat history rows: init maps each layoutType to one of three row layouts, and convert
 * fills the row for an item. System rows get only time and text. Other rows show one of three
 * bubbles chosen by item.type, reset the voice icon, load the avatar and register child clicks.
 * The two animation methods switch that icon between its playing and idle states.
 */
package com.velneren.chat.adapter

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.utils.GlideLoadImageUtils

/**
 * 聊天记录. The row layout follows layoutType: 0 system, 1/2/6 own text/voice/card (right),
 * 3/4/5 other's text/voice/card (left).
 */
class ChatWordAdapter(
    data: List<ChatWordInfo>
) : BaseMultiItemQuickAdapter<ChatWordInfo, BaseViewHolder>(data) {

    init {
        addItemType(0, R.layout.item_chat_system)
        for (type in intArrayOf(1, 2, 6)) addItemType(type, R.layout.item_chat_right)
        for (type in intArrayOf(3, 4, 5)) addItemType(type, R.layout.item_chat_left)
    }

    override fun convert(helper: BaseViewHolder?, item: ChatWordInfo?) {
        if (helper != null) {
            helper.setText(R.id.tv_time, item!!.create_time)
            if (item.layoutType == 0) {
                helper.setText(R.id.tv_content, item.content)
                return
            }
            // One bubble of the three is shown: text (type 1), voice (2) or card (3).
            helper.getView<View>(R.id.tv_content).visibility = if (item.type == 1) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.img_audio_play).visibility = if (item.type == 2) View.VISIBLE else View.GONE
            helper.getView<View>(R.id.cons_card_root).visibility = if (item.type == 3) View.VISIBLE else View.GONE
            helper.setText(R.id.tv_content, item.content)
                .setText(R.id.tv_name, item.username)
            // Rows are recycled, so resetting here on every bind keeps a reused row from blinking
            // or showing pause for an item that is not playing.
            stopVoicePlayAnimation(helper.getView(R.id.img_audio_play), item.layoutType)
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                mContext, item.head, helper.getView(R.id.img_other_avatar), R.mipmap.mask
            )
            // Taps on these three views go to the child-click listener set on the adapter, not to
            // the row itself.
            helper.addOnClickListener(R.id.img_audio_play, R.id.img_other_avatar, R.id.cons_card_root)
        }
    }

    /**
     * Shows the pause icon and blinks it while the clip plays.
     */
    fun startVoicePlayAnimation(view: ImageView, layoutType: Int) {
        view.setImageResource(android.R.drawable.ic_media_pause)
        // Alpha runs from 1 to 0.3 in 500 ms and back again, endlessly, so one full blink takes a
        // second until clearAnimation stops it.
        view.startAnimation(AlphaAnimation(1f, 0.3f).apply {
            duration = 500
            repeatMode = Animation.REVERSE
            repeatCount = Animation.INFINITE
        })
    }

    fun stopVoicePlayAnimation(view: ImageView, layoutType: Int) {
        view.clearAnimation()
        view.setImageResource(android.R.drawable.ic_media_play)
    }
}
