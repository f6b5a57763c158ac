/*
 * A menu screen whose text entries each start another screen: NewFriendActivity,
 * HomeMakeGroupActivity or ScanQrActivity. The back row closes it. All the work happens in
 * initView, and initData and onBundle are left empty.
 */
package com.velneren.chat.ui.home

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R

class HomeToolActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_home_tool
    }
    override fun initView() {
        // Each entry starts its target with a plain intent and no extras. This screen is not
        // finished, so pressing Back in the target returns here.
        findViewById<TextView>(R.id.tv_add_friend).setOnClickListener {
            val intent = Intent(this, NewFriendActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_make_group).setOnClickListener {
            val intent = Intent(this, HomeMakeGroupActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_scan).setOnClickListener {
            val intent = Intent(this, ScanQrActivity::class.java)
            startActivity(intent)
        }
        // Only this row closes the screen, and it starts nothing.
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {

    }
    override fun onBundle(bundle: Bundle) {

    }

}
