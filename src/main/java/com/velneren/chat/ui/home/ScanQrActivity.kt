/*
 * A camera QR scanner. initView starts the preview and recognition, then registers this activity
 * as the view's delegate. Decoded text comes back through onScanQRCodeSuccess. Numeric text is
 * passed as the int extra "id" to SpacePersonalInfoActivity, after which the phone vibrates and
 * this screen finishes. Any other non-empty text restarts recognition. Brightness callbacks add or
 * remove a flash hint in the scan box tip. onStop stops the camera and onDestroy releases the
 * view.
 */
package com.velneren.chat.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import androidx.databinding.ViewDataBinding
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.blankj.utilcode.util.LogUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.velneren.chat.R
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.velneren.chat.view.EaseImageView

class ScanQrActivity : BaseActivity<NoViewModel, ViewDataBinding>() ,QRCodeView.Delegate{
    override fun getLayoutResId(): Int {
        return R.layout.activity_scan_qr
    }
    override fun initData() {
    }
    override fun onBundle(bundle: Bundle) {

    }
    override fun initView() {
        findViewById<EaseImageView>(R.id.back).setOnClickListener {
            finish()
        }
        // Every callback looks the scanner up again by R.id.zxingScan instead of keeping it in a
        // field.
        val zxingView = findViewById<ZXingView>(R.id.zxingScan)
        //开启摄像头预览
        zxingView.startCamera()
        //开始识别并显示扫描框
        zxingView.startSpotAndShowRect()
        zxingView.setDelegate(this)
        val scanBoxView = zxingView.scanBoxView
        scanBoxView.setTipText("扫二维码")
    }
    override fun onRestart() {
        super.onRestart()
        findViewById<ZXingView>(R.id.zxingScan).startSpotAndShowRect()
    }
    override fun onStop() {
        findViewById<ZXingView>(R.id.zxingScan).stopCamera()
        super.onStop()
    }
    override fun onDestroy() {
        findViewById<ZXingView>(R.id.zxingScan).onDestroy()
        super.onDestroy()
    }
    private fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 500 ms to signal that a code was accepted.
        vibrator.vibrate(500)
    }
    override fun onScanQRCodeSuccess(result: String?) {
        LogUtils.d("ScanQrActivity","result:$result")
        // Null or empty results are logged and then dropped, and recognition is not restarted for
        // them.
        if (!result.isNullOrEmpty()){
            // 二维码内容应为用户 id，非数字内容不处理，继续识别
            val id = result.toIntOrNull() ?: return findViewById<ZXingView>(R.id.zxingScan).startSpotAndShowRect()
            val bundle = Bundle()
            bundle.putInt("id",id)
            val it = Intent(this, SpacePersonalInfoActivity::class.java)
            it.putExtras(bundle)
            startActivity(it)
            // Replaces this activity's own intent with the outgoing one just before vibrating and
            // finishing.
            setIntent(it)
            vibrate()
            finish()
        }
    }

    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
        val zxing = findViewById<ZXingView>(R.id.zxingScan)
        val scanBoxView = zxing.scanBoxView
        val tipText = scanBoxView.tipText
        // The leading newline puts the hint on its own line. The contains check keeps it from
        // being appended twice while the scene stays dark.
        val ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                val zxingView = findViewById<ZXingView>(R.id.zxingScan)
                val scanBox = zxingView.scanBoxView
                scanBox.setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                // Cuts the tip at the first occurrence of the hint, which leaves the text that was
                // there before it was appended.
                val index = tipText.indexOf(ambientBrightnessTip);
                val tipText = tipText.substring(0, index)
                val zxingView = findViewById<ZXingView>(R.id.zxingScan)
                val scanBox = zxingView.scanBoxView
                scanBox.setTipText(tipText);
            }
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        // A camera failure is only logged, and the screen stays open with no preview.
        LogUtils.d("ScanQrActivity:","打开相机出错")
    }
}
