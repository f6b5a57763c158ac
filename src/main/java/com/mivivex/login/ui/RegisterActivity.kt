/*
 * Runs the sign-up screen: taps on the views send the trimmed phone, password and code, or just
 * the phone, to LoginViewModel, and the answers come back through the registerResult and
 * codeResult LiveData observed in observer(). A register request goes out only while the agreement
 * checkbox is ticked. A successful code send locks the code button under a 60-second countdown,
 * and that timer is cancelled in onDestroy.
 */
package com.mivivex.login.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.login.R

class RegisterActivity : BaseActivity<LoginViewModel, ViewDataBinding>() {

    /**
     * Counts down 60 seconds in 1-second ticks and is started only from the codeResult observer;
     * onFinish puts back the original label and re-enables the button.
     */
    private var countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onFinish() {
            findViewById<Button>(R.id.btn_get_code).text = "获取验证码"
            findViewById<Button>(R.id.btn_get_code).isEnabled = true
        }

        override fun onTick(millisUntilFinished: Long) {
            // Integer division drops the fraction, so 42500 ms left shows as 42 s.
            findViewById<Button>(R.id.btn_get_code).text =
                "剩余${millisUntilFinished / 1000} s"
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_login_register
    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_protocol).setOnClickListener {
            //用户协议
            val intent = Intent(this@RegisterActivity, UserProtocolActivity::class.java)
            startActivity(intent)
        }
        findViewById<TextView>(R.id.tv_private).setOnClickListener {
            //隐私协议
            val intent = Intent(this@RegisterActivity, UserPrivateProtocolActivity::class.java)
            startActivity(intent)
        }
        // Only closes this screen, returning to whatever activity opened it.
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.btn_register).setOnClickListener {
            if (findViewById<CheckBox>(R.id.cb_check).isChecked) {
                mViewModel.register(
                    findViewById<EditText>(R.id.et_phone).text.toString().trim(),
                    findViewById<EditText>(R.id.et_password).text.toString().trim(),
                    findViewById<EditText>(R.id.et_code).text.toString().trim()
                )
            } else {
                ToastUtils.showShort("请选勾选服务协议.")
            }
        }
        // The agreement box is not checked here, so a code can be requested with it unticked; the
        // second argument is always "1" on this screen.
        findViewById<Button>(R.id.btn_get_code).setOnClickListener {
            mViewModel.getCode(
                findViewById<EditText>(R.id.et_phone).text.toString().trim(),
                "1"
            )
        }
    }


    override fun initData() {

    }

    override fun observer() {
        mViewModel.registerResult.observe(this, Observer {
            // Any value other than SUCCESS is taken as the error text and shown with a period
            // appended.
            if (it == LoginViewModel.SUCCESS) {
                ToastUtils.showShort("注册成功.")
                finish()
            } else {
                ToastUtils.showShort("$it.")
            }
        })
        mViewModel.codeResult.observe(this, Observer {
            if (it == LoginViewModel.SUCCESS) {
                ToastUtils.showShort("验证码发送成功.")
                // The countdown starts only after a successful send, not on the button tap, and
                // holds the button until it ends.
                findViewById<Button>(R.id.btn_get_code).isEnabled = false
                countDownTimer.start()
            } else {
                ToastUtils.showShort("$it.")
            }
        })
    }

    override fun onDestroy() {
        // Cancelled so no tick or finish callback touches this activity's views after it is
        // destroyed.
        countDownTimer.cancel()
        super.onDestroy()
    }

}
