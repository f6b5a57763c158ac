/*
 * Lets the user edit their nickname and sex, prefilled from the stored login info. Tapping save
 * sends the trimmed nickname and the current sex code to MineViewModel. When saveInfoLiveData
 * emits, observer writes the same values into the stored login info, posts an EDIT_INFO_SUCCESS
 * event and closes the screen. The sex field is shared state: initView sets it from the stored
 * profile, the dialog changes it, and observer stores it.
 */
package com.velneren.chat.ui.mine

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer

import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.ui.mine.viewmodel.MineViewModel

import org.greenrobot.eventbus.EventBus

class MineInfoEditActivity : BaseActivity<MineViewModel, ViewDataBinding>() {
    override fun getLayoutResId(): Int = R.layout.activity_mine_info_edit

    override fun initData() {

    }

    override fun onBundle(bundle: Bundle) {}

    /**
     * Sex code used by initView, the dialog and observer: "1" is male, "2" is female, and "0"
     * stays when the stored sex is neither. Observer converts it with toInt, so it must stay
     * numeric.
     */
    private var sex = "0"

    /**
     * Reassigned on every showSexDialog call; the click lambdas read this property when tapped, so
     * they dismiss the most recently created dialog.
     */
    private lateinit var sexDialog: CommonDialog

    private lateinit var drawableMale: Drawable

    private lateinit var drawableGirl: Drawable

    override fun initView() {
        findViewById<TextView>(R.id.toolbar_title).text = "编辑资料"
        val tvCommit = findViewById<TextView>(R.id.toolbar_subtitle)
        tvCommit.visibility = View.VISIBLE
        tvCommit.text = "保存"
        tvCommit.setOnClickListener {
            // Only sends the request; the stored login info is updated later, in observer, once
            // saveInfoLiveData emits.
            mViewModel.saveInfo(
                "",
                findViewById<EditText>(R.id.et_nickname).text.toString().trim(),
                sex
            )
        }

        drawableMale = resources.getDrawable(R.drawable.mine_male)
        drawableGirl = resources.getDrawable(R.drawable.mine_girl)

        // setCompoundDrawables draws with each drawable's own bounds, so without these calls the
        // icons would have zero size and not show.
        drawableMale.setBounds(
            0, 0, drawableMale.minimumWidth,
            drawableMale.minimumHeight
        )

        drawableGirl.setBounds(
            0, 0, drawableGirl.minimumWidth,
            drawableGirl.minimumHeight
        )

        val userInfo = UserManager.getLoginInfo()

        findViewById<EditText>(R.id.et_nickname).setText(userInfo?.username)

        val tvSex = findViewById<TextView>(R.id.tv_sex_sel)

        // Stored sex is an Int: 1 and 2 set the label, icon and code. Any other value, or a
        // missing login info, leaves sex at "0" and only shows a hint.
        if (userInfo?.sex == 1) {
            tvSex.text = "男"
            sex = "1"
            tvSex.setCompoundDrawables(drawableMale, null, null, null)
        } else if (userInfo?.sex == 2) {
            tvSex.text = "女"
            sex = "2"
            tvSex.setCompoundDrawables(drawableGirl, null, null, null)
        } else {
            tvSex.hint = "请设置性别"
        }

        tvSex.setOnClickListener {
            showSexDialog()
        }

        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.img_del).setOnClickListener {
            findViewById<EditText>(R.id.et_nickname).text.clear()
        }

    }

    override fun observer() {
        // Reads the nickname again from the EditText rather than reusing the value sent, so text
        // typed after tapping save but before the reply is what gets stored.
        mViewModel.saveInfoLiveData.observe(this, Observer {
            val loginInfo = UserManager.getLoginInfo()
            loginInfo?.sex = sex.toInt()
            loginInfo?.username = findViewById<EditText>(R.id.et_nickname).text.toString().trim()
            UserManager.saveUserInfo(loginInfo!!)
            EventBus.getDefault().post(EventCenter<Any>(EventConstant.EDIT_INFO_SUCCESS))
            ToastUtils.showShort("修改成功")
            finish()
        })
    }

    /**
     * Builds a bottom dialog as wide as the app screen. Picking an option updates the label, icon
     * and sex code, but nothing is saved until the save button is tapped.
     */
    private fun showSexDialog() {
        sexDialog = CommonDialog.Builder(this)
            .setView(R.layout.dialog_sex)//传布局
            .setWidth(ScreenUtils.getAppScreenWidth())//宽度
            .fromBottom()
            .setOnClickListener(R.id.fl_male) {
                findViewById<TextView>(R.id.tv_sex_sel).text = "男"
                findViewById<TextView>(R.id.tv_sex_sel).setCompoundDrawables(drawableMale, null, null, null)
                sex = "1"
                sexDialog.dismiss()
            }
            .setOnClickListener(R.id.fl_girl) {
                findViewById<TextView>(R.id.tv_sex_sel).text = "女"
                findViewById<TextView>(R.id.tv_sex_sel).setCompoundDrawables(drawableGirl, null, null, null)
                sex = "2"
                sexDialog.dismiss()
            }
            .setOnClickListener(R.id.tv_dismiss) {
                sexDialog.dismiss()
            }.create()
        sexDialog.show()
    }
}
