/*
 * Shows the title, content and creation time of one MessageEntity passed in the launching Bundle.
 * onBundle stores the entity in a lateinit field and initView copies it into the text views, so
 * initView needs onBundle to have run first; the back row finishes the activity.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding

import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R
import com.velneren.chat.entity.MessageEntity

/**
 * 消息详情页面
 */
class MineMessageDetailActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    private lateinit var messageEntity: MessageEntity

    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_message_detail
    }

    override fun onBundle(bundle: Bundle) {
        // The result of getSerializable is cast straight to a non-null MessageEntity, so a missing
        // "data" key or a value of another type throws here.
        messageEntity=bundle.getSerializable("data") as MessageEntity
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).setText("消息详情")
        findViewById<TextView>(R.id.tv_title).setText(messageEntity.title)
        findViewById<TextView>(R.id.tv_content).setText(messageEntity.content)
        findViewById<TextView>(R.id.tv_time).setText(messageEntity.create_time)
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
    }
}
