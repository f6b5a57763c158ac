/*
 * Shows a user's avatar full screen and lets them save it to the gallery or replace it with a new
 * photo. The launch bundle supplies the image URL, and initView loads it and wires the back,
 * download and drop-down buttons. The drop-down opens a bottom sheet that starts the camera or
 * gallery picker. The picked photo comes back through onActivityResult to uploadHead, which
 * uploads it, shows it, stores it in the cached login info and then calls uploadHeadInfo to write
 * the profile. originUrl is lateinit, so onBundle must set it before initView reads it.
 */
package com.velneren.chat.ui.mine

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.EncodeUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.base.BaseActivity
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.widget.dialog.CommonDialog
import com.mivivex.login.UserManager
import com.velneren.chat.R
import com.velneren.chat.base.Constant
import com.velneren.chat.base.GlideEngine
import com.velneren.chat.entity.UploadVideoInfo
import com.velneren.chat.http.ApiService
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import com.velneren.chat.utils.GlideLoadImageUtils
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.win.lib_net.net.RetrofitClient

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

class MineAvatarActivity: BaseActivity<MineViewModel,ViewDataBinding>() {

    /**
     * URL of the avatar being shown; it starts as the bundle's "url" and is replaced by the
     * uploaded path after a successful upload.
     */
    private lateinit var originUrl:String

    /**
     * When this is "2", onBundle hides the drop-down, so the avatar can only be viewed and saved,
     * not replaced.
     */
    private var from:String? = null

    /**
     * showMediaDialog builds a new dialog on every call, so each click handler dismisses the
     * dialog from its own call.
     */
    private lateinit var mediaDialog : CommonDialog

    /**
     * Server path from the last successful upload, empty until then; uploadHeadInfo sends this
     * value to the profile.
     */
    private var headPath = ""

    override fun getLayoutResId(): Int = R.layout.activity_mine_avatar

    override fun initData() {
    }

    override fun onBundle(bundle: Bundle) {
        originUrl = bundle.get("url") as String
        from = bundle.get("from") as String
        if(from == "2"){
            val drop = findViewById<ImageView>(R.id.drop_down)
            drop.visibility = View.GONE
        }
    }

    override fun initView() {
        // The mask mipmap is shown if the URL fails to load.
        GlideLoadImageUtils.GlideLoadImageErrorImgUtils(this, originUrl, findViewById<ImageView>(R.id.img_avatar),R.mipmap.mask)
        findViewById<ImageView>(R.id.drop_down).setOnClickListener { showMediaDialog() }
        findViewById<ImageView>(R.id.icon_back).setOnClickListener { finish() }
        // Saves the bitmap already on screen instead of fetching originUrl again.
        findViewById<ImageView>(R.id.download).setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main) {
                val img_avatar = findViewById<ImageView>(R.id.img_avatar)
                // Only a bitmap-backed drawable can be saved; none yet, or an animated one, is not.
                val bitmap = (img_avatar.drawable as? BitmapDrawable)?.bitmap
                if (bitmap == null) {
                    ToastUtils.showShort("保存失败")
                    return@launch
                }
                // The gallery entry gets an empty title and description.
                MediaStore.Images.Media.insertImage(contentResolver, bitmap, "", "")
                ToastUtils.showShort("保存图库成功")
            }
        }
    }

    override fun observer() {
        mViewModel.saveInfoLiveData.observe(this, Observer {

        })
    }

    /**
     * Fetches originUrl with getUrlImage and hands the result to saveImageGallery; a null bitmap
     * still reaches it and leaves the file unwritten.
     */
    private fun downloadPic(){
        lifecycleScope.launch (Dispatchers.Main){
            val avatarBmp = getUrlImage(originUrl)
            saveImageGallery(this@MineAvatarActivity,avatarBmp)

        }
    }

    private fun uploadHead(path:String) {
        val api = RetrofitClient.instance.create(ApiService::class.java)
        val file = File(path)
        val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), file)
        // The form field is "img", and the file name is URL-encoded, so for example "a b.jpg" is
        // sent as "a+b.jpg".
        val body = MultipartBody.Part.createFormData("img",EncodeUtils.urlEncode(file.name,"utf-8"), requestFile)
        // A failed request shows its error, and the avatar stays as it was.
        lifecycleScope.launch(CoroutineExceptionHandler { _, e -> ToastUtils.showShort(e.message) }) {
            val model = api.uploadVideoCover(UserManager.getToken(), body)
            if (model.code != Constant.CODESUCCESS) { ToastUtils.showShort(model.msg); return@launch }
            // On success the response data is read as UploadVideoInfo, and its path becomes both
            // headPath and originUrl.
            headPath = (model.data as UploadVideoInfo).path
            originUrl = headPath
            GlideLoadImageUtils.GlideLoadImageErrorImgUtils(this@MineAvatarActivity,headPath, findViewById<ImageView>(R.id.img_avatar), 0)
            val login = UserManager.getLoginInfo()
            // Updates the cached login info so that later reads of it see the new head path.
            login?.head = headPath
            UserManager.saveUserInfo(login!!)
            // Runs in the same coroutine, so the profile is written only after the upload
            // succeeded, and any exception it throws reaches the same toast handler.
            uploadHeadInfo()
        }
    }

     /**
      * Saves the uploaded path to the profile through editConfig, then posts event EDIT_INFO_SUCCESS on
      * EventBus once that call returns.
      */
     suspend fun uploadHeadInfo() {
        val api = RetrofitClient.instance.create(ApiService::class.java)
        // Holds the single "head" entry.
        val map = HashMap<String,String>(1)
        map["head"] = headPath
        api.editConfig(UserManager.getToken(), map)
         // Posted whenever editConfig returns without throwing; the response itself is not read.
         EventBus.getDefault().post(EventCenter<String>(EventConstant.EDIT_INFO_SUCCESS))
    }

    /**
     * Returns null when the connection or decoding throws, and also when BitmapFactory cannot
     * decode the stream; the connect timeout is 6000 ms.
     */
    private fun getUrlImage(imageUrl: String): Bitmap? {
        var img: Bitmap? = null
        try {
            val url = URL(imageUrl)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 6000
            conn.doInput = true
            conn.useCaches = false
            conn.connect()
            val streamInput = conn.inputStream
            img = BitmapFactory.decodeStream(streamInput)
            streamInput.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return img
    }

    /**保存图片到系统图库，并且发送广播通知系统图库更新 */
    private fun saveImageGallery(context: Context?, bmp: Bitmap?){

        // Writes into an "images" folder at the external storage root; mkdir creates only that
        // last folder level.
        val externalFilePath = Environment.getExternalStorageDirectory()
        val appDir = File(externalFilePath, "images")
        if (!appDir.exists()) {
            appDir.mkdir()
        }
        // A millisecond timestamp keeps successive saves from overwriting each other.
        val fileName = System.currentTimeMillis().toString() + ".jpg"
        val file = File(appDir, fileName)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            // JPEG at quality 100; when bmp is null nothing is compressed, and the file stays
            // empty.
            bmp?.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            ToastUtils.showShort("保存失败")
            e.printStackTrace();
        } catch (e: IOException) {
            ToastUtils.showShort("保存失败")
            e.printStackTrace();
        }
        try {
            // Registers the written file with MediaStore under fileName as its title; this runs
            // even if the write above failed.
            MediaStore.Images.Media.insertImage(context?.contentResolver, file.absolutePath, fileName, null)
            ToastUtils.showShort("保存成功")
        } catch (e: FileNotFoundException) {
            ToastUtils.showShort("保存失败")
            e.printStackTrace();
        }
        //通过广播通知系统图库更新
        context?.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(file.path))))
    }


    /**
     * The sheet spans the app screen width and opens from the bottom; each option dismisses it
     * after starting its picker.
     */
    private fun showMediaDialog(){
        mediaDialog = CommonDialog.Builder(this)
            .setView(R.layout.dialog_sel_media)
            .setWidth(ScreenUtils.getAppScreenWidth())
            .fromBottom()
            .setOnClickListener(R.id.fl_take_photo) {
                // The camera result is compressed, just like the gallery result, so
                // onActivityResult can read compressPath for both.
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .isCompress(true)
                    .cutOutQuality(80)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
                mediaDialog.dismiss()
            }
            .setOnClickListener(R.id.fl_photo) {
                // The gallery allows one image in single-selection mode, shown four per row and
                // loaded through the Glide engine.
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .imageEngine(GlideEngine.createGlideEngine())
                    // 最大图片选择数量 int
                    .maxSelectNum(1)
                    // 最小选择数量 int
                    .minSelectNum(0)
                    // 每行显示个数 int
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.SINGLE)
                    .isCompress(true)
                    .cutOutQuality(80)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
                mediaDialog.dismiss()
            }
            .setOnClickListener(R.id.tv_dismiss) {
                mediaDialog.dismiss()
            }
            .create()
        mediaDialog.show()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Both the camera and the gallery picker launch with request code CHOOSE_REQUEST, so a photo
                // from either source arrives here and takes the same upload path.
                PictureConfig.CHOOSE_REQUEST -> {// 图片选择
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    val localMedia: LocalMedia = selectList!![0]
                    Log.e("HeadImg",localMedia.compressPath)// 压缩后
                    if(selectList.size != 0){
                        // The compressed file, not the original, is what gets uploaded.
                        val path = selectList[0].compressPath
                        uploadHead(path)
                    }
                }
            }
        }
    }
}
