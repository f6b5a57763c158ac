/*
 * Screen for logging in with a phone number and password. initView binds the views with
 * findViewById, so the lateinit fields can be used only after it runs, then it wires the buttons.
 * observer watches the view model's loginResult. On success, it posts LOGIN_SUCCESS, closes
 * LoginActivity through ActivityManager and finishes itself.
 */
package com.mivivex.login.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.ActivityManager
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.login.R
import org.greenrobot.eventbus.EventBus

class LoginPassActivity : BaseActivity<LoginViewModel, ViewDataBinding>() {

    private lateinit var btn_code_login:Button
    private lateinit var btn_register:Button
    private lateinit var btn_forget_password:Button
    private lateinit var btn_login:Button
    private lateinit var et_phone:EditText
    private lateinit var et_password:EditText

    override fun getLayoutResId(): Int {
        return R.layout.activity_login_password
    }

    override fun initView() {
        btn_code_login=findViewById(R.id.btn_code_login)
        btn_register=findViewById(R.id.btn_register)
        btn_forget_password=findViewById(R.id.btn_forget_password)
        btn_login=findViewById(R.id.btn_login)
        et_phone=findViewById(R.id.et_phone)
        et_password=findViewById(R.id.et_password)

        btn_code_login.setOnClickListener {
            // Finishing returns to the screen underneath, which is LoginActivity when this screen
            // was opened from there.
            this@LoginPassActivity.finish()
        }

        btn_register.setOnClickListener {
            val intent = Intent(this@LoginPassActivity, RegisterActivity::class.java)
            startActivity(intent)
        }

        btn_forget_password.setOnClickListener {
            val bundle = Bundle();
            bundle.putInt("from", 2);
            val intent = Intent(this@LoginPassActivity, UpdatePhoneActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        btn_login.setOnClickListener {
            // Password login passes type "1", the password and an empty code, mirroring the code
            // screen's call.
            mViewModel.login(
                et_phone.text.toString().trim(),
                "1",
                et_password.text.toString().trim(),
                ""
            )
        }
    }

    override fun initData() {
    }
    override fun onBundle(bundle: Bundle) {
    }

    override fun observer() {
        mViewModel.apply {
            loginResult.observe(this@LoginPassActivity, Observer {
                if (it == LoginViewModel.SUCCESS) {
                    EventBus.getDefault().post(
                        EventCenter<Any>(
                            EventConstant.LOGIN_SUCCESS
                        )
                    )
                    ToastUtils.showShort(".")
                    // LoginActivity ignores Back, so it must be closed explicitly; finishing only
                    // this screen would leave the user stuck on it.
                    ActivityManager.instance.killActivity(LoginActivity::class.java)
                    this@LoginPassActivity.finish()
                } else ToastUtils.showShort(it + ".")
            })
        }
    }

}
