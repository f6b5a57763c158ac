/*
 * Loads the user's privacy settings from the server, shows each one as a text label, and lets the
 * user change them. initView builds the API client, starts getConfig, and wires five rows that
 * open a choice screen. The chosen value comes back as an event, and onEventComing writes it into
 * conf and onto that row's label. The recommend checkbox works on its own path: each toggle goes
 * straight to the server through setConfig. conf holds the loaded values, and type remembers which
 * row was opened last, so the returning event updates the right setting.
 */
package com.velneren.chat.ui.mine

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.launch

import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.base.Constant
import com.velneren.chat.entity.MyConfigInfo
import com.velneren.chat.http.ApiService
import com.win.lib_net.net.RetrofitClient

/**
 * Privacy settings screen. Each row opens SetPrivacySwitchActivity with its current status and a
 * type key, and the choice comes back through event EDIT_MY_CONFIG.
 */
class SetPrivacyActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    /**
     * Set only when getConfig gets code 200. A row tapped before that opens nothing.
     */
    private lateinit var conf: MyConfigInfo
    /**
     * Created in initView before getConfig runs, because that request reads it.
     */
    private lateinit var apiClient: ApiService
    /**
     * Key of the row tapped last, and empty until then. Each row sets it only after its conf check
     * passes, so a non-empty type means conf is loaded.
     */
    private var type = ""
    /** A request that fails (no network, server error) shows its error instead of ending the app. */
    private val failed = CoroutineExceptionHandler { _, e -> ToastUtils.showShort(e.message) }

    override fun onBundle(bundle: Bundle) {}

    override fun initView() {
        // Must run before getConfig, whose coroutine calls apiClient.
        apiClient = RetrofitClient.getInstance().create(ApiService::class.java)
        val toolbar_title: TextView = findViewById(R.id.toolbar_title)
        toolbar_title.text = "隐私设置"
        // The request runs asynchronously, so the click listeners below are set before conf
        // arrives. The isInitialized checks cover that gap.
        getConfig()

        //谁可以查看我的动态
        findViewById<TextView>(R.id.tv_look_public).setOnClickListener {
            if (!::conf.isInitialized) return@setOnClickListener
            var bundle = Bundle()
            // Each row passes the current value of its own setting under "status" and its key
            // under "type". The other four rows differ only in that field and key.
            bundle.putInt("status", conf.release)
            type = "release"
            bundle.putString("type", type)
            val intent = Intent(this@SetPrivacyActivity, SetPrivacySwitchActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)

        }
        //谁可以查看我的点赞
        findViewById<TextView>(R.id.tv_look_praise).setOnClickListener {
            if (!::conf.isInitialized) return@setOnClickListener
            var bundle = Bundle()
            bundle.putInt("status", conf.praise)
            type = "praise"
            bundle.putString("type", type)
            val intent = Intent(this@SetPrivacyActivity, SetPrivacySwitchActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        //谁可以搜索到我的id
        findViewById<TextView>(R.id.tv_can_search_me).setOnClickListener {
            if (!::conf.isInitialized) return@setOnClickListener
            var bundle = Bundle()
            bundle.putInt("status", conf.search)
            type = "search"
            bundle.putString("type", type)
            val intent = Intent(this@SetPrivacyActivity, SetPrivacySwitchActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        //谁可以主动给我发临时会话
        findViewById<TextView>(R.id.tv_temporary_session).setOnClickListener {
            if (!::conf.isInitialized) return@setOnClickListener
            var bundle = Bundle()
            bundle.putInt("status", conf.temporary_chat)
            type = "temporary_chat"
            bundle.putString("type", type)
            val intent = Intent(this@SetPrivacyActivity, SetPrivacySwitchActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        //谁可以将我的名片转发给他人
        findViewById<TextView>(R.id.tv_can_forward_card).setOnClickListener {
            if (!::conf.isInitialized) return@setOnClickListener
            var bundle = Bundle()
            bundle.putInt("status", conf.forward_card)
            type = "forward_card"
            bundle.putString("type", type)
            val intent = Intent(this@SetPrivacyActivity, SetPrivacySwitchActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener { finish() }
    }

    override fun onEventComing(center: EventCenter<*>?) {
        // A null event throws here. The new value is kept in conf, so the row opens with it next time.
        when (center!!.eventCode) {
            EventConstant.EDIT_MY_CONFIG -> {
                // The event data is cast to Int, so the sender must put an Int there. For example,
                // after the user taps the praise row and picks 3, conf.praise becomes 3 and the
                // praise label reads 相互关注的人. If type is still empty, no branch matches and nothing
                // changes.
                val data: Int = center.data as Int
                when (type) {
                    "temporary_chat" -> { conf.temporary_chat = data; session(data) }
                    "praise" -> { conf.praise = data; praise(data) }
                    "search" -> { conf.search = data; search(data) }
                    "forward_card" -> { conf.forward_card = data; card(data) }
                    "release" -> { conf.release = data; publicStatus(data) }
                }
            }
        }
    }

    private fun getConfig() {
        lifecycleScope.launch(failed) {
            // Sent with the logged-in user's token. Any other result code only shows the server's
            // message and leaves conf unset, so all five rows stay inert.
            val result = apiClient.getConfig(UserManager.getLoginInfo()!!.token)
            if (result.code == Constant.CODESUCCESS) {
                conf = result.data
                val ckContactSwitch: CheckBox = findViewById(R.id.ck_contact_switch)
                // A recommend value of 1 checks the box. Any other value leaves it unchecked.
                ckContactSwitch.isChecked = conf.recommend == 1
                // Set after the loaded state, so only the user's own changes are sent.
                ckContactSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    setConfig(isChecked)
                }
                // Fills all five labels from the loaded values, using the same helpers the event
                // path uses.
                publicStatus(conf.release)
                praise(conf.praise)
                search(conf.search)
                session(conf.temporary_chat)
                card(conf.forward_card)

            } else {
                ToastUtils.showShort(result.msg)
            }

        }
    }

    private fun setConfig(isCheck: Boolean) {
        lifecycleScope.launch(failed) {
            val map: MutableMap<String, String> = HashMap(2)
            // Checked sends "1" and unchecked sends "2" under is_recommend. The server's message
            // is shown whether the edit succeeded or not, and the checkbox is not turned back on
            // failure.
            val isCheckNum = if (isCheck) {
                "1"
            } else {
                "2"
            }
            map["is_recommend"] = isCheckNum
            val result = apiClient.editConfig(UserManager.getLoginInfo()!!.token, map)
            ToastUtils.showShort(result.msg)
        }
    }

    //谁可以查看我的动态(1-所有；2-仅关注的人；3-相互关注的人；)4自己
    private fun publicStatus(releases: Int) {
        // Maps 1 to everyone, 2 to followed only, 3 to mutual follows and 4 to self. Any other
        // value leaves the label's current text. praise, search, session and card apply the same
        // mapping to their own labels.
        findViewById<TextView>(R.id.tv_look_public_status).run {
            when (releases) {
                1 -> text = "所有人"
                2 -> text = "仅关注的人"
                3 -> text = "相互关注的人"
                4 -> text = "自己"
                else -> {
                }
            }
        }
    }

    //谁可以查看我的点赞
    private fun praise(praises: Int) {
        findViewById<TextView>(R.id.tv_look_praise_status).run {
            when (praises) {
                1 -> text = "所有人"
                2 -> text = "仅关注的人"
                3 -> text = "相互关注的人"
                4 -> text = "自己"
                else -> {
                }
            }
        }
    }

    //谁可以搜索到我的id
    private fun search(searchs: Int) {
        findViewById<TextView>(R.id.tv_can_search_me_status).run {
            when (searchs) {
                1 -> text = "所有人"
                2 -> text = "仅关注的人"
                3 -> text = "相互关注的人"
                4 -> text = "自己"
                else -> {
                }
            }
        }
    }

    //谁可以主动给我发临时会话
    private fun session(sessions: Int) {
        findViewById<TextView>(R.id.tv_temporary_session_status).run {
            when (sessions) {
                1 -> text = "所有人"
                2 -> text = "仅关注的人"
                3 -> text = "相互关注的人"
                4 -> text = "自己"
                else -> {
                }
            }
        }
    }

    //谁可以将我的名片转发给他人
    private fun card(cards: Int) {
        findViewById<TextView>(R.id.tv_can_forward_card_status).run {
            when (cards) {
                1 -> text = "所有人"
                2 -> text = "仅关注的人"
                3 -> text = "相互关注的人"
                4 -> text = "自己"
                else -> {
                }
            }
        }
    }


    /**
     * Layout for this screen. It must contain every id this class looks up with findViewById.
     */
    override fun getLayoutResId(): Int {
        return R.layout.activity_set_privacy

    }

    /**
     * Left empty because all loading starts from initView.
     */
    override fun initData() {
    }


}
