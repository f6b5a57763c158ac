/*
 * First step of changing either the phone number or the password, chosen by the "from" extra. It
 * sets the title and hint for that mode, and the "next" label asks LoginViewModel for a code for
 * the typed phone, passing the mode as the second argument. On a successful send it opens
 * UpdatePhoneNextActivity or UpdatePasswordActivity with the phone under "phone", and stays in the
 * back stack itself. initView reads from, so onBundle must run first or the default 1 is used.
 */
package com.mivivex.login.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.widget.ClickImageView
import com.mivivex.login.R

class UpdatePhoneActivity : BaseActivity<LoginViewModel, ViewDataBinding>() {

    /**
     * 1:更换手机号  其他:更换密码
     */
    private var from = 1

    override fun getLayoutResId(): Int {
        return R.layout.activity_update_phone
    }

    override fun onBundle(bundle: Bundle) {
        // Requires an Int stored under "from".
        from = bundle.get("from") as Int
    }

    override fun initView() {
        findViewById<ClickImageView>(R.id.img_back).setOnClickListener {
            finish()
        }
        if (from == 1) {
            findViewById<TextView>(R.id.tv_title).text = "更换手机号"
            findViewById<TextView>(R.id.tv_code).text = "更换手机后，下次登录可使用新手机号登录"
        } else {
            findViewById<TextView>(R.id.tv_title).text = "更换密码"
            findViewById<TextView>(R.id.tv_code).text = "更换密码后，下次登录可使用新密码登录"
        }
        val tvSubTitle = findViewById<TextView>(R.id.tv_sub_title)
        tvSubTitle.visibility = View.VISIBLE
        tvSubTitle.text = "下一步"
        tvSubTitle.setOnClickListener {
            // The mode number becomes the second argument as text, so from 1 sends "1" and any
            // other value sends its own digits.
            mViewModel.getCode(
                findViewById<EditText>(R.id.et_phone).text.toString().trim(),
                from.toString()
            )
        }
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only the colour reacts here: at exactly 11 characters the "next" label turns
                // accent-coloured, and it is not turned back if the length changes again; the
                // click listener sends whatever is typed.
                if (s.toString().length == 11) {
                    findViewById<TextView>(R.id.tv_sub_title).setTextColor(
                        resources.getColor(
                            R.color.colorAccent
                        )
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

    }

    override fun initData() {
    }

    override fun observer() {
        mViewModel.codeResult.observe(this, Observer {
            if (it == LoginViewModel.SUCCESS) {
                val bundle = Bundle()
                // The phone is read from the field when the result arrives, so an edit made after
                // tapping "next" is what gets passed on.
                bundle.putString("phone", findViewById<EditText>(R.id.et_phone).text.toString().trim())
                if (from == 1) {
                    //更换手机号
                    val intent = Intent(this@UpdatePhoneActivity, UpdatePhoneNextActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                } else {
                    //更换密码
                    val intent = Intent(this@UpdatePhoneActivity, UpdatePasswordActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
                ToastUtils.showShort("验证码发送成功.")
            } else {
                ToastUtils.showShort("$it.")
            }
        })
    }
}
