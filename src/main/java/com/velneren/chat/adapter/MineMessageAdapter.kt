/*
 * Binds each system message row with its content and create_time, chaining both setters; a null
 * holder leaves the row untouched.
 */
package com.velneren.chat.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.velneren.chat.R
import com.velneren.chat.entity.MessageEntity

/**
 * 系统消息列表.
 */
class MineMessageAdapter(
    data: List<MessageEntity>
) : BaseQuickAdapter<MessageEntity, BaseViewHolder>(R.layout.item_mine_message, data) {
    override fun convert(helper: BaseViewHolder?, item: MessageEntity?) {
        helper?.setText(R.id.tv_content, item!!.content)?.setText(R.id.tv_time, item.create_time)
    }
}
