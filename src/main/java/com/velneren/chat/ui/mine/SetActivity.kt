/*
 * Settings screen that sets the toolbar title and wires each button: privacy and about pages,
 * phone and password updates, a logout confirmation and back. Logout confirmation runs exitLogin
 * in a coroutine, which calls the logout API, clears the stored login, stops the socket service
 * and returns to login.
 */
package com.velneren.chat.ui.mine

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope

import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.login.UserManager
import com.mivivex.login.ui.UpdatePhoneActivity
import com.velneren.chat.R
import com.velneren.chat.base.MyApplication
import com.velneren.chat.http.ApiService
import com.velneren.chat.view.CustomDialog
import com.win.lib_net.net.BaseRepository
import com.win.lib_net.net.RetrofitClient

import kotlinx.coroutines.launch

class SetActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    /**
     * Both lateinit fields are set in initView, so exitLogin must not run before initView.
     */
    private lateinit var apiClient: ApiService
    private lateinit var repository: BaseRepository
    override fun initData() {

    }

    override fun onBundle(bundle: Bundle) {
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_set
    }

    override fun initView() {
        apiClient = RetrofitClient.getInstance().create(ApiService::class.java)
        repository = BaseRepository()

        val title = findViewById<TextView>(R.id.toolbar_title)
        title.text = "设置"

        findViewById<Button>(R.id.btn_privacy).setOnClickListener {
            val intent = Intent(this, SetPrivacyActivity::class.java)
            startActivity(intent)
        }
        findViewById<Button>(R.id.btn_about).setOnClickListener {
            val intent = Intent(this, SetAboutActivity::class.java)
            startActivity(intent)
        }

        // 更新电话
        findViewById<Button>(R.id.btn_update_phone).setOnClickListener {
            // The same update screen handles both cases; "from" 1 selects the phone update here
            // and 2 the password update below.
            var bundle= Bundle()
            bundle.putInt("from",1)
            LoginServiceImplWrap.startUpdateActivity(this,UpdatePhoneActivity(),bundle)
        }

        // 更新密码
        findViewById<Button>(R.id.btn_update_password).setOnClickListener {
            var bundle= Bundle()
            bundle.putInt("from",2)
            LoginServiceImplWrap.startUpdateActivity(this,UpdatePhoneActivity(),bundle)
        }

        findViewById<Button>(R.id.btn_exit).setOnClickListener {
            val loginInfo = UserManager.getLoginInfo()
            // Message is "@" plus the username and three newlines, e.g. "@amy\n\n\n", or just "@"
            // when no login info is stored.
            CustomDialog.showDialog(this,
                "退出?", "@" + (if (loginInfo == null) "" else "${loginInfo.username}\n\n\n"),
                object : CustomDialog.OnClickLinstener {
                    override fun sure(dialog: DialogInterface?) {
                        // exitLogin suspends, so it runs in lifecycleScope; the dialog is
                        // dismissed at once without waiting for the request.
                        lifecycleScope.launch {
                            exitLogin()
                        }
                        dialog?.dismiss()
                    }

                    override fun cancel(dialog: DialogInterface?) {
                        dialog?.dismiss()
                    }
                })

        }

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    suspend fun exitLogin() {
        // The token is read here, before removeLoginInfo below clears the stored login.
        val result = repository.callRequest {
            repository.handleResponse(
                apiClient.exitLogin(
                    UserManager.getToken()
                )
            )
        }
        UserManager.removeLoginInfo()
        // 停止webSocket服务
        if (MyApplication.instance!!.jWebSClientService != null) {
            MyApplication.instance?.jWebSClientService?.stopSelf()
        }
        // Opens the login flow and finishes this screen so it is not left on the back stack.
        LoginServiceImplWrap.start(this)
        finish()
    }
}
