/*
 * Renders a QR code for an id string passed in the launching Bundle and lets the user save it to
 * the device gallery. onBundle reads "from" and "id" and sets the toolbar title, so it needs the
 * layout to be inflated already. initView then encodes the id into the image view, and the
 * download button later reads the bitmap back from that same view.
 */
package com.velneren.chat.ui.mine

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.lifecycleScope

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder

import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 二维码
 */
class MineQrActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    private var from=1
    private  var id=""
    override fun getLayoutResId(): Int {
        return R.layout.activity_mine_qr
    }

    override fun onBundle(bundle: Bundle) {
        // The casts throw if either key is missing or holds another type. A "from" of 1 gives the
        // title 我的二维码; any other value gives 二维码.
        from = bundle.get("from") as Int
        id = bundle.get("id") as String
        if (from==1){
            findViewById<TextView>(R.id.toolbar_title).setText("我的二维码")
        }else{
            findViewById<TextView>(R.id.toolbar_title).setText("二维码")
        }

    }

    override fun initView() {
        lifecycleScope.launch(Dispatchers.Main) {
            // The bitmap is 480 pixels square and is encoded on the main dispatcher, so encoding
            // blocks the UI thread.
            val qrBitmap = QRCodeEncoder.syncEncodeQRCode(id, 480)
            findViewById<ImageView>(R.id.img_qr).setImageBitmap(qrBitmap)
        }
        findViewById<ImageView>(R.id.download).setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                val bmDrawable: BitmapDrawable =
                    findViewById<ImageView>(R.id.img_qr).drawable as BitmapDrawable
                val bitmap: Bitmap = bmDrawable.bitmap!!
                // The image is saved through MediaStore with an empty title and an empty
                // description.
                MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", "")
                ToastUtils.showShort("保存成功")
            }
        }
        findViewById<LinearLayout>(R.id.ll_back).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
    }
}
