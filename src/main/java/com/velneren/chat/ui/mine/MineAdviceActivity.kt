/*
 * Runs a feedback screen that reads a title and body from two text fields, trims both and requires
 * each to be non-blank. It then submits them through MineViewModel.complaintAdd and observes the
 * returned LiveData on this activity. Any emission shows a success toast and closes the screen.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * @Description 反馈建议界面
 */
class MineAdviceActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    /**
     * Assigned in initView, before the submit listener that calls complaint exists.
     */
    private lateinit var viewModel: MineViewModel

    override fun getLayoutResId(): Int = R.layout.activity_advice

    override fun initView() {
        viewModel = getViewModel()
        val tvTitle = findViewById<TextView>(R.id.toolbar_title)
        tvTitle.text = "反馈建议"
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            complaint()
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {//返回事件
            finish()
        }
    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun initData() {
    }

    private fun complaint() {
        val content = findViewById<EditText>(R.id.et_advice_content).text.toString().trim()
        val title = findViewById<EditText>(R.id.et_advice_title).text.toString().trim()

        // The title is checked first, so when both fields are blank only the title prompt appears.
        if (TextUtils.isEmpty(title)) {
            ToastUtils.showShort("请输入标题")
            return
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showShort("请输入内容")
            return
        }
        // Passing this as owner ties the observer to the activity lifecycle; any emitted value is
        // treated as success and not inspected.
        viewModel.complaintAdd(title, content).observe(this, Observer {
            ToastUtils.showShort("提交成功")
            finish()
        })
    }
}
