/*
 * Profile screen for the logged-in user. It shows the avatar from UserManager's login info and
 * sends each button to another activity, a bottom share dialog, or an external cache clear. The
 * avatar and QR buttons read the login info when clicked, not when the screen opens. onEventComing
 * keeps the avatar current after an edit event and closes the screen on a login event.
 */
package com.velneren.chat.ui.mine

import android.content.Intent
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.blankj.utilcode.util.CleanUtils
import com.blankj.utilcode.util.SDCardUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SnackbarUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.utils.GlideLoadImageUtils
import kotlinx.android.synthetic.main.activity_mine_info.*

class MineInfoActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    // Reassigned on every showShareDialog call. The click lambdas read this field, so each one
    // dismisses the dialog built most recently.
    private lateinit var shareDialog: CommonDialog

    override fun getLayoutResId(): Int = R.layout.activity_mine_info

    override fun onBundle(bundle: Bundle) {
    }

    override fun initData() {
    }

    override fun initView() {
        val userInfo = UserManager.getLoginInfo()

        // Loads the head into a circular image, with R.mipmap.mask as the error image. When there
        // is no login info, head is null.
        GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
            this,
            userInfo?.head,
            img_avatar,
            R.mipmap.mask
        )

        img_avatar.setOnClickListener {
            val bundle = Bundle()
            // The stored head, so an avatar changed since this screen opened is the one shown.
            bundle.putString("url", UserManager.getLoginInfo()?.head)
            // 1是从我的跳过去的
            bundle.putString("from", "1")
            // The "url" and "from" extras are packed into one Bundle, so MineAvatarActivity reads
            // them from its intent extras.
            val intent = Intent(this@MineInfoActivity, MineAvatarActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        tv_edit_info.setOnClickListener {
            val intent = Intent(this@MineInfoActivity, MineInfoEditActivity::class.java)
            startActivity(intent)
        }

        btn_mine_qr.setOnClickListener {
            val bundle = Bundle()
            // 1是我的
            bundle.putInt("from",1)
            // When there is no login info, toString on the null result puts the text "null" into
            // "id".
            bundle.putString("id", UserManager.getLoginInfo()?.user_id.toString())
            val intent = Intent(this@MineInfoActivity,MineQrActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        btn_message.setOnClickListener {
            val intent = Intent(this@MineInfoActivity,MineMessageActivity::class.java)
            startActivity(intent)
        }

        btn_advice.setOnClickListener {
            val intent = Intent(this@MineInfoActivity,MineAdviceActivity::class.java)
            startActivity(intent)
        }

        btn_share.setOnClickListener {
            showShareDialog()
        }

        // When external storage is not enabled, the click does nothing and no snackbar appears.
        // Otherwise the Boolean returned by cleanExternalCache chooses the message.
        btn_clear_cache.setOnClickListener {
            // 手机有内存卡才会
            if (SDCardUtils.isSDCardEnableByEnvironment()) {
                showSnackBar(
                    CleanUtils.cleanExternalCache(),
                    this@MineInfoActivity.externalCacheDir?.absolutePath
                )
            }
        }

        btn_set.setOnClickListener{
            val intent = Intent(this@MineInfoActivity,SetActivity::class.java)
            startActivity(intent)
        }

        ll_back.setOnClickListener{
            finish()
        }
    }

    override fun observer() {
    }

    override fun onEventComing(center: EventCenter<*>?) {
        // Code EDIT_INFO_SUCCESS reloads the avatar from the current login info. Code LOGIN_SUCCESS closes this
        // screen. Other codes and null are ignored.
        if (null != center && center.eventCode == EventConstant.EDIT_INFO_SUCCESS) {
            GlideLoadImageUtils.GlideLoadCircleErrorImageUtils(
                this,
                UserManager.getLoginInfo()?.head,
                img_avatar,
                R.mipmap.mask
            )
        } else if(null != center && center.eventCode == EventConstant.LOGIN_SUCCESS){
            // 这里就把自己终止掉
            this@MineInfoActivity.finish()
        }
    }

    // Builds a long-duration snackbar anchored to the clear-cache button with a dark background.
    // isSuccess picks both the text and the success or error style.
    private fun showSnackBar(isSuccess: Boolean, path: String?) {
        val snackbarUtils =
            SnackbarUtils.with(btn_clear_cache)
                .setDuration(SnackbarUtils.LENGTH_LONG)
                .setBgColor(this.resources.getColor(R.color.black_80))
        // true shows the success message and style. false shows the error pair.
        if (isSuccess) {
            snackbarUtils.setMessage("清除成功")
            snackbarUtils.showSuccess()
        } else {
            snackbarUtils.setMessage("清除失败")
            snackbarUtils.showError()
        }
    }

    // Builds a new full-width dialog that slides in from the bottom on each call. Each of the
    // three listed views only dismisses it.
    private fun showShareDialog() {
        shareDialog = CommonDialog.Builder(this)
            .setView(R.layout.dialog_mine_share)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
            .setOnClickListener(R.id.img_we_chat) {
                shareDialog.dismiss()
            }
            .setOnClickListener(R.id.img_we_circle) {
                shareDialog.dismiss()
            }
            .setOnClickListener(R.id.tv_dismiss) {
                shareDialog.dismiss()
            }
            .create()
        // Shown after create() has assigned the field, so the listeners above find an initialised
        // dialog when clicked.
        shareDialog.show()
    }
}
