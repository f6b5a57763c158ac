/*
 * Screen for logging in with a phone number and a texted verification code. Button clicks trim the
 * input fields and call the view model, and observer reacts to its loginResult and codeResult
 * LiveData. After a code is sent, the send button stays locked behind a 60-second countdown. After
 * a successful login, the screen posts LOGIN_SUCCESS on EventBus and closes.
 */
package com.mivivex.login.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.login.R
import kotlinx.android.synthetic.main.activity_login.*
import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity<LoginViewModel, ViewDataBinding>() {


    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        ToastUtils.showShort("请先登录")
        btn_login_code.setOnClickListener {
            // Code login passes type "2", an empty password and the code; the password screen
            // passes "1" instead.
            mViewModel.login(
                et_phone.text.toString().trim(),
                "2",
                "",
                et_code.text.toString().trim()
            )
        }
        btn_pass_login.setOnClickListener {
            val intent = Intent(this@LoginActivity, LoginPassActivity::class.java)
            startActivity(intent)
        }

        btn_get_code.setOnClickListener {
            mViewModel.getCode(
                et_phone.text.toString().trim(),
                "2"
            )
        }

        btn_register.setOnClickListener {
            val intent = Intent(this@LoginActivity, RegisterActivity::class.java)
            startActivity(intent)
        }
    }

    override fun initData() {

    }
    override fun onBundle(bundle: Bundle) {
    }

    override fun observer() {
        mViewModel.apply {
            loginResult.observe(this@LoginActivity, Observer {
                // Any result other than SUCCESS is treated as an error message and shown with a
                // period appended.
                if (it == LoginViewModel.SUCCESS) {
                    EventBus.getDefault().post(
                        EventCenter<Any>(
                            EventConstant.LOGIN_SUCCESS
                        )
                    )
                    ToastUtils.showShort("登录成功.")
                    this@LoginActivity.finish()
                } else ToastUtils.showShort(it + ".")
            })
            codeResult.observe(this@LoginActivity, Observer {
                if (it == LoginViewModel.SUCCESS) {
                    ToastUtils.showShort("验证码发送成功.")
                    // Stays disabled until onFinish re-enables it, so no new code can be requested
                    // during the countdown.
                    btn_get_code.isEnabled = false
                    countDownTimer.start()
                } else ToastUtils.showShort(it + ".")
            })

        }
    }

    /**
     * super is not called, so Back never leaves this screen; it closes only after a successful
     * login.
     */
    override fun onBackPressed() {
        ToastUtils.showShort("请先登录")
    }

    /**
     * Runs 60000 ms in 1000 ms ticks; the label uses whole seconds, so 45999 ms left shows "45 s".
     */
    private var countDownTimer = object : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            btn_get_code.text = "剩余" + (millisUntilFinished / 1000) + " s"
        }

        override fun onFinish() {
            btn_get_code.text = "获取验证码"
            btn_get_code.isEnabled = true
        }
    }

    override fun onDestroy() {
        // Cancelled first so no later tick or finish callback writes to the button after the
        // activity is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
