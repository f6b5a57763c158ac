/*
 * Sets a new password for the phone number passed in under the "phone" extra. The number is shown
 * read-only, and submit sends it with the typed password and code to
 * LoginViewModel.forgetPassword. The Boolean result then either closes the screen or reports
 * failure.
 */
package com.mivivex.login.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.widget.ClickImageView
import com.mivivex.login.R
import android.widget.EditText

class UpdatePasswordActivity : BaseActivity<LoginViewModel, ViewDataBinding>() {
    override fun getLayoutResId(): Int {
        return R.layout.activity_update_password
    }

    override fun onBundle(bundle: Bundle) {
        // Expects a String stored under "phone", as UpdatePhoneActivity puts it; the layout must
        // already be set, since this writes to a view.
        findViewById<TextView>(R.id.tv_phone_input).text = bundle.get("phone") as String
    }

    override fun initView() {
        findViewById<ClickImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = "更换密码"
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            // Stays disabled until a result arrives so repeated taps cannot send duplicate
            // requests; only a false result re-enables it.
            findViewById<Button>(R.id.btn_submit).isEnabled = false
            mViewModel.forgetPassword(
                findViewById<TextView>(R.id.tv_phone_input).text.toString().trim(),
                findViewById<EditText>(R.id.et_password).text.toString().trim(),
                findViewById<EditText>(R.id.et_code).text.toString().trim()
            )
        }
    }

    override fun initData() {
    }

    override fun observer() {
        mViewModel.forgetPassWordLiveData.observe(this, Observer {
            if (it) {
                ToastUtils.showShort("密码更改成功.")
                finish()
            } else {
                findViewById<Button>(R.id.btn_submit).isEnabled = true
                ToastUtils.showShort("密码更改失败,请稍后重试.")
            }
        })
    }
}
