/*
 * The "About" screen. It sets the toolbar title and wires two text rows that open the user service
 * agreement and the privacy policy through LoginServiceImplWrap. The back row finishes the
 * activity. It reads nothing from its Bundle and loads no data.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding

import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.login.ui.UserPrivateProtocolActivity
import com.mivivex.login.ui.UserProtocolActivity
import com.velneren.chat.R

/**
 * 关于
 */
class SetAboutActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_set_about
    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).setText("关于")
        //用户服务协议
        findViewById<TextView>(R.id.tv_user_serve_protocol).setOnClickListener {
            // A new instance of the protocol activity class is passed, not an Intent, and the
            // third argument is left null. The privacy row below follows the same pattern.
            LoginServiceImplWrap.startProtocolActivity(this,UserProtocolActivity(),null)
        }
        //隐私政策
        findViewById<TextView>(R.id.tv_user_private_protocol).setOnClickListener {
            LoginServiceImplWrap.startProtocolActivity(this,UserPrivateProtocolActivity(),null)
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
    }
}
