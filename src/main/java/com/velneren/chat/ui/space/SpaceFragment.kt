/*
 * Shows three paged feeds under a tab strip and runs video publishing from this screen. Tapping
 * publish asks for camera, audio and storage permissions and then opens the recorder. When a
 * recording is picked, its first frame is saved as a JPEG cover, and an SPACE_PUBLISH event
 * carries the path, duration, cover and frame size over EventBus to subscribePublish. That handler
 * shows the progress card and calls the view model's publish with progressListener, which drives
 * the circular progress. The publishSpaceVideoLiveData result then hides the card and, on success,
 * broadcasts SPACE_REFRESH_SUCCESS and jumps to the first page.
 */
package com.velneren.chat.ui.space

import android.Manifest
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.blankj.utilcode.util.ToastUtils
import com.cgfay.camera.PreviewEngine
import com.cgfay.camera.listener.OnPreviewCaptureListener
import com.cgfay.camera.model.AspectRatio
import com.cgfay.video.widget.CircleProgressView
import com.github.dfqin.grantor.PermissionListener
import com.github.dfqin.grantor.PermissionsUtil
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.velneren.chat.R
import com.velneren.chat.base.BaseKotlinFragment
import com.velneren.chat.ui.MainAppActivity
import com.win.lib_net.interfaces.UploadCallbacks

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.io.File

class SpaceFragment : BaseKotlinFragment() {
    companion object {
        /**
         * The fragment is created on first access, and every later caller gets that same object.
         */
        @JvmStatic
        val instance by lazy { SpaceFragment() }
    }

    /**
     * Tab labels are looked up by page position, so their order must match the three pages in
     * fragmentList.
     */
    private val titles by lazy { arrayOf("熟人", "热门", "关注") }
    private var mainViewPager: ViewPager2? = null
    /**
     * createFragment hands out these exact instances, so the list must be filled before the
     * adapter is set.
     */
    val fragmentList = ArrayList<Fragment>()
    /**
     * Assigned first in initView; the observer and subscribePublish both depend on it.
     */
    lateinit var viewModel: SpaceViewModel
    override fun getLayoutId(): Int = R.layout.fragment_space

    override fun initView() {
        viewModel = getViewModel()
        requireView().findViewById<ImageView>(R.id.img_publish).setOnClickListener {
            checkPermission()
        }
        // The cast throws ClassCastException unless the host activity is MainAppActivity.
        mainViewPager = (activity as MainAppActivity).getMainViewPager()
        fragmentList.clear()
        // The argument of each newInstance call equals that page's position and its index in
        // titles.
        fragmentList.add(SpaceHotFragment.newInstance(0))
        fragmentList.add(SpaceHotFragment.newInstance(1))
        fragmentList.add(SpaceHotFragment.newInstance(2))
        requireView().findViewById<ViewPager2>(R.id.space_viewpager2).apply {
            // With three pages and a limit of 2, every page stays attached from any current page.
            offscreenPageLimit = 2
            adapter = object : FragmentStateAdapter(this@SpaceFragment) {
                override fun createFragment(position: Int): Fragment = fragmentList[position]
                override fun getItemCount(): Int = fragmentList.size
            }
        }
        // attach must come after the adapter is set, because TabLayoutMediator.attach throws if
        // the ViewPager2 has no adapter.
        TabLayoutMediator(
            requireView().findViewById<TabLayout>(R.id.space_tabLayout),
            requireView().findViewById<ViewPager2>(R.id.space_viewpager2)
        ) { tab, position ->
            tab.text = titles[position]
        }.attach()

        // The screen opens on page 1, labelled titles[1].
        requireView().findViewById<ViewPager2>(R.id.space_viewpager2).currentItem = 1

        requireView().findViewById<TabLayout>(R.id.space_tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Reselecting the current tab posts code SPACE_REFRESH_HOT_SUCCESS with no payload.
                EventBus.getDefault().post(EventCenter<Any>(EventConstant.SPACE_REFRESH_HOT_SUCCESS))
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
            }
        })

        // Only an id above 0 counts as success. Either way the progress card is hidden and its
        // progress reset. Observed for this view only, so a new view does not add a second observer.
        viewModel.publishSpaceVideoLiveData.observe(viewLifecycleOwner, Observer {
            it.run {
                if (it.id > 0) {
                    EventBus.getDefault().post(EventCenter(EventConstant.SPACE_REFRESH_SUCCESS, it))
                    // After a successful publish the pager moves to page 0, the first feed.
                    requireView().findViewById<ViewPager2>(R.id.space_viewpager2).currentItem = 0
                    ToastUtils.showShort("发布成功.")
                } else {
                    ToastUtils.showShort("发布失败.")
                }
                requireView().findViewById<CardView>(R.id.card_space).visibility = View.GONE
                requireView().findViewById<CircleProgressView>(R.id.circle_progress).setProgress(0f)
            }
        })
    }

    override fun initData() {
        // Opens the login flow when no user is logged in.
        if (!LoginServiceImplWrap.isLogin()) {
            LoginServiceImplWrap.start(context)
        }
    }


    private fun checkPermission() {
        // Below API 23, permissions are granted at install, so the recorder opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            previewCamera()
        } else {
            // previewCamera is only reached from the granted callback; a denial only shows a
            // toast.
            PermissionsUtil.requestPermission(activity, object : PermissionListener {
                override fun permissionGranted(permission: Array<String>) {
                    previewCamera()
                }

                override fun permissionDenied(permission: Array<String>) {
                    ToastUtils.showShort("授权失败...")
                }
            }, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        }
    }

    private fun previewCamera(){
        // The recorder uses a 16:9 preview and the back camera, shows the FPS and hides face
        // points.
        PreviewEngine.from(this)
            .setCameraRatio(AspectRatio.Ratio_16_9)
            .showFacePoints(false)
            .showFps(true)
            .backCamera(true)
            .setPreviewCaptureListener(object : OnPreviewCaptureListener {
                override fun onMediaSelectedListener(url: String, mediaType: Int) {
                    // The recorded file goes to subscribePublish with its first frame as the cover.
                    MediaMetadataRetriever().use {
                        it.setDataSource(url)
                        // Takes the frame nearest 0 µs; the !! throws if no frame can be read.
                        val frame = it.getFrameAtTime(0)!!
                        // The cover path is the video path plus ".jpg", e.g. /a/v.mp4 becomes
                        // /a/v.mp4.jpg, so recording the same file again overwrites it.
                        val cover = File("$url.jpg")
                        cover.outputStream().use { out -> frame.compress(Bitmap.CompressFormat.JPEG, 90, out) }
                        // The duration metadata is in milliseconds, so "15320" becomes 15.32
                        // seconds; the !! throws if the key is absent.
                        val time = it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toFloat() / 1000
                        // These keys must match what subscribePublish reads, and content is sent
                        // as an empty string.
                        EventBus.getDefault().post(EventCenter(EventConstant.SPACE_PUBLISH, bundleOf("path" to url, "time" to time,
                            "cover" to cover.path, "content" to "", "width" to frame.width,
                            "height" to frame.height, "cover_bitmap" to frame)))
                    }
                }
            })
            .startPreview()
    }
    /**
     * 发布视频
     * time:视频时长
     * path:路径
     * cover:封面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun subscribePublish(event: EventCenter<*>) {
        // Only code SPACE_PUBLISH is handled, and any other event is ignored.
        when (event.eventCode) {
            EventConstant.SPACE_PUBLISH -> {
                (event.data as Bundle).run {
                    // A missing path, cover or content key throws at its !!, before any view
                    // changes.
                    val path = this.getString("path")!!
                    val time = this.getFloat("time")
                    val cover = this.getString("cover")!!
                    val content = this.getString("content")!!
                    val width = this.getInt("width")
                    val height = this.getInt("height")
                    // May be null, and setImageBitmap(null) then leaves the cover image empty.
                    val coverBitmap: Bitmap? = this.getParcelable("cover_bitmap")
                    requireView().findViewById<CardView>(R.id.card_space).visibility =
                        View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.img_cover)
                        .setImageBitmap(coverBitmap)
                    // The duration goes as text, e.g. 15.32f becomes "15.32".
                    viewModel.publish(
                        time.toString(), content,
                        path, cover, width, height, progressListener
                    )
                }
            }
        }
    }

    /**
     * A callback that arrives after the fragment view is gone changes nothing.
     */
    private val progressListener= object : UploadCallbacks {
        // The integer percentage is passed as a float, e.g. 42 becomes 42f.
        override fun onProgressUpdate(percentage: Int) {
            view?.findViewById<CircleProgressView>(R.id.circle_progress)
                ?.setProgress(percentage.toFloat())
        }

        // Resets to 0 only; the card stays visible until publishSpaceVideoLiveData delivers a
        // result.
        override fun onError() {
            view?.findViewById<CircleProgressView>(R.id.circle_progress)?.setProgress(0f)
        }

        // Like onError, this only resets the progress; hiding the card is left to the LiveData
        // observer.
        override fun onFinish() {
            view?.findViewById<CircleProgressView>(R.id.circle_progress)?.setProgress(0f)
        }
    }
}
