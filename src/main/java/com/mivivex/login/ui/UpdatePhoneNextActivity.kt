/*
 * Confirms a phone-number change: it shows the number passed under "phone" read-only and, on
 * submit, sends it with the typed code to LoginViewModel.updatePhone. The Boolean from
 * updatePhoneLiveData either closes the screen or shows a failure toast.
 */
package com.mivivex.login.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.widget.ClickImageView
import com.mivivex.login.R

class UpdatePhoneNextActivity : BaseActivity<LoginViewModel,ViewDataBinding>() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_update_phone_next
    }

    override fun onBundle(bundle: Bundle) {
        // getString gives null when the extra is absent, which leaves the field empty.
        findViewById<TextView>(R.id.tv_phone_input).text = bundle.getString("phone")
    }

    override fun initView() {
        findViewById<ClickImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "更换手机号"
        val btnSubmit = findViewById<Button>(R.id.btn_submit)
        btnSubmit.setOnClickListener {
            mViewModel.updatePhone(
                findViewById<TextView>(R.id.tv_phone_input).text.toString().trim(),
                findViewById<EditText>(R.id.et_code).text.toString().trim()
            )
        }
    }

    override fun initData() {
    }

    override fun observer() {
        mViewModel.updatePhoneLiveData.observe(this, Observer {
            // A false result re-enables submit and keeps the screen open so the code can be
            // entered again.
            if (it){
                ToastUtils.showShort("手机号更新成功")
                finish()
            }else{
                findViewById<Button>(R.id.btn_submit).isEnabled = true
                ToastUtils.showShort("手机号更新失败")
            }
        })
    }
}
