/*
 * Hosts MineSpaceFragment in fl_container and gives it four integer arguments taken from the
 * launching Bundle. The fragment is added in onBundle, not initView, and the back icon finishes
 * the activity. Window content transitions are turned on in onCreate.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import android.view.Window

import androidx.databinding.ViewDataBinding

import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R
import com.velneren.chat.ui.mine.fragment.MineSpaceFragment
import com.velneren.chat.view.EaseImageView

class MineSpaceActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // requestFeature must be called before any content view is set, so it has to come before
        // super.onCreate.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
        super.onCreate(savedInstanceState)
    }
    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_space
    }

    override fun onBundle(bundle: Bundle) {
        val bundlePara= Bundle()
        // Each `as Int` throws if its key is missing or not an Int. "position", "type",
        // "circle_id" and "user_id" are copied one by one into a fresh Bundle, so the fragment
        // receives only these four values.
        bundlePara.putInt("position",bundle.get("position") as Int)
        bundlePara.putInt("type", bundle.get("type") as Int)
        bundlePara.putInt("circle_id",bundle.get("circle_id") as Int)
        bundlePara.putInt("user_id",bundle.get("user_id") as Int)
        val fragment=MineSpaceFragment()
        fragment.arguments=bundlePara
        val fragmentManager = supportFragmentManager
        val beginTransaction = fragmentManager.beginTransaction()
        beginTransaction.replace(R.id.fl_container, fragment)
        beginTransaction.commit()
        findViewById<EaseImageView>(R.id.icon_back).setOnClickListener {
            finish()
        }
    }

    override fun initView() {
    }

    override fun initData() {
    }
}
