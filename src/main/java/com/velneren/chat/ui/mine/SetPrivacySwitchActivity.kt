/*
 * Shows four visibility options for a single privacy setting, checks the one saved earlier, and
 * sends each new choice to the server. onBundle has to run before initView, because initView reads
 * status to pick which button to check. The API client is created in initView and then used by
 * setConfig. Each selection updates status and then calls setConfig. setConfig sends the value
 * under the key held in type.
 */
package com.velneren.chat.ui.mine

import android.os.Bundle
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.LinearLayout
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.base.Constant
import com.velneren.chat.http.ApiService
import com.win.lib_net.net.RetrofitClient
import org.greenrobot.eventbus.EventBus

class SetPrivacySwitchActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    private lateinit var apiClient: ApiService
    /**
     * Key of the setting being edited, taken from the bundle; it is the only key in the request
     * map.
     */
    private var type: String = ""
    /**
     * Current option, 1 to 4, or -1 until onBundle sets it; any value outside 1..4 leaves every
     * button unchecked.
     */
    private var status: Int = -1
    override fun getLayoutResId(): Int {
        return R.layout.activity_set_privacy_switch
    }

    override fun onBundle(bundle: Bundle) {
        // bundle.get returns null for a missing key and the cast then throws, so the launcher must
        // put both "status" and "type".
        status = bundle.get("status") as Int
        type = bundle.get("type") as String
    }

    override fun initView() {
        apiClient = RetrofitClient.instance.create(ApiService::class.java)
        // The saved option is checked before the listener is set, so opening sends nothing.
        when(status){
            1 -> findViewById<RadioButton>(R.id.rb_all).isChecked = true
            2 -> findViewById<RadioButton>(R.id.rb_only_focus).isChecked = true
            3 -> findViewById<RadioButton>(R.id.rb_each_focus).isChecked = true
            4 -> findViewById<RadioButton>(R.id.rb_only_self).isChecked = true
        }
            findViewById<RadioGroup>(R.id.rg_status).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                    // rb_each_focus maps to 3 and rb_only_focus to 2. The restore block above must
                    // keep the same pairing.
                    when(checkedId){
                        R.id.rb_all -> status = 1
                        R.id.rb_each_focus -> status = 3
                        R.id.rb_only_focus -> status = 2
                        R.id.rb_only_self -> status = 4
                    }
                    setConfig();
                }

            })
        // Leaving needs no save step, because each change has already been sent when it was made.
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }
    override fun initData() {
    }
    private fun setConfig(){
        // Sends one entry keyed by type, e.g. status 3 becomes {type: "3"}. Code 200 posts event
        // EDIT_MY_CONFIG with the new status; any other code shows the server message.
        lifecycleScope.launchWhenCreated {
            val map = HashMap<String, String>(1)
            map[type] = status.toString()
            // The login info is read with !!, so a null login throws inside the coroutine.
            val result = apiClient.editConfig(UserManager.getLoginInfo()!!.token,map)
            if (result.code == Constant.CODESUCCESS){
                EventBus.getDefault().post(EventCenter<Int>(EventConstant.EDIT_MY_CONFIG, status))
            }else{
                ToastUtils.showShort(result.msg)
            }
        }
    }
}
