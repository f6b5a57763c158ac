/*
 * Shows a draggable overlay window during a call that plays video in a texture view and returns to
 * the call activity when tapped. getInstance hands out one shared object. init inflates the layout
 * and adds it to the WindowManager as a system overlay. showFloat stops the call manager's video
 * and builds a texture view whose surface, once ready, goes to startFloatVideo. Touch handling and
 * the edge-snap animation both move the window by editing the shared layoutParams and calling
 * updateViewLayout. dismiss stops video and removes the window; init must run before showFloat,
 * since prepareTextureView dereferences floatView.
 */
package com.mivivex.chat.view

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SizeUtils
import com.mivivex.chat.R
import com.mivivex.chat.client.KDClient

/**
 * 音视频悬浮窗，实现点击移动效果，手指滑动至屏幕左、右边缘自动靠齐
 */
class CallFloatWindow(val context: Context) {
    enum class CallWindowType {
        VIDEO_CALL, CONFERENCE
    }

    private var layoutParams: WindowManager.LayoutParams? = null
    private val windowManager: WindowManager
    /**
     * Stays 0 until the posted measurement in init runs, so a snap before the first layout treats
     * the window as zero wide.
     */
    private var floatViewWidth = 0 // 悬浮窗本身的宽度
    private var screenWidth = 0
    private var floatView: View? = null

    private var textureView: KDVideoTextureView? = null
    private var avatarView: ImageView? = null

    private var callType: CallWindowType? = null
    fun setCallType(callType: CallWindowType) {
        this.callType = callType
    }

    init {
        // Screen width is read once here and not updated on rotation.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // 获取屏幕宽度
        val outPoint = Point()
        windowManager.defaultDisplay.getSize(outPoint)
        screenWidth = outPoint.x
    }

    fun init(activity: Activity) {
        // A repeated call while the window exists is ignored, so the click target stays the
        // activity passed the first time.
        if (floatView != null) {
            return
        }
        // 指定浮窗的位置、大小等

        layoutParams = WindowManager.LayoutParams()
        // With END gravity, x is the distance from the right edge, so larger x moves the window
        // left.
        layoutParams!!.gravity = Gravity.END or Gravity.TOP
        layoutParams!!.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams!!.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams!!.format = PixelFormat.TRANSLUCENT
        layoutParams!!.type = getSupportedWindowType()
        // NOT_FOCUSABLE lets key input and touches outside the window reach whatever is
        // underneath.
        layoutParams!!.flags =
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE

        floatView = LayoutInflater.from(context).inflate(R.layout.widget_video_float_window, null)
        // 添加悬浮窗
        windowManager.addView(floatView, layoutParams)
        val view = floatView
        // Width is only known after layout, hence the post instead of reading it right after
        // addView.
        view?.post { floatViewWidth = view.width }

        view?.setOnClickListener { v: View ->
            // 点击回到activity展示通话界面
            val intent = Intent(v.context, activity.javaClass)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            v.context.startActivity(intent)
            dismiss()
        }

        val touchListener: View.OnTouchListener = object : View.OnTouchListener {
            var startX = 0f
            var startY = 0f
            var left = 0
            var top = 0
            private var result = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        result = false
                        // 获得按下的坐标信息
                        startX = event.rawX
                        startY = event.rawY
                        left = layoutParams!!.x
                        top = layoutParams!!.y
                        LogUtils.i(TAG, "startX: $startX, startY: $startY, left: $left, top: $top")
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // 移动超过一定距离则视为拖动
                        if (Math.abs(event.rawX - startX) > 20 || Math.abs(event.rawY - startY) > 20) {
                            result = true
                        }
                        // x is inverted because of END gravity: starting at x=100 and dragging 30
                        // px to the right gives 100 + (-30) = 70, i.e. 70 px from the right edge.
                        layoutParams!!.x = left + (startX - event.rawX).toInt()
                        layoutParams!!.y = (top + event.rawY - startY).toInt()

                        LogUtils.i(
                            TAG,
                            "startX: " + (event.rawX - startX) + ", startY: " + (event.rawY - startY) + ", left: " + left + ", top: " + top
                        )

                        //更新悬浮窗位置
                        windowManager.updateViewLayout(floatView, layoutParams)
                    }

                    MotionEvent.ACTION_UP -> smoothScrollToBorder()
                }
                // Returning true once the finger has moved more than 20 px keeps later events from
                // the view's own click handling, so a drag does not reopen the activity.
                return result
            }
        }
        view?.setOnTouchListener(touchListener)
    }

    fun showFloat() {
        KDClient.instance.callManager().stopVideo()
        prepareTextureView()
    }

    private fun prepareTextureView() {
        val surfaceParent = floatView!!.findViewById<RelativeLayout>(R.id.layout_call_video)
        // Clearing first keeps repeated showFloat calls from stacking texture views.
        surfaceParent.removeAllViews()
        textureView = KDVideoTextureView(context)
        textureView!!.setAspectRatio(KDVideoTextureView.MODE_OUTSIDE, 0.75)
        val videoView = textureView!!
        videoView.setListener(object : KDVideoTextureView.OnSurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                // The -90° rotation swaps the content's axes, so the scales are swapped to match:
                // for a 96x128 view, scaleX = 128/96 ≈ 1.33 and scaleY = 96/128 = 0.75.
                videoView.rotation = -90f
                videoView.scaleX = height.toFloat() / width.toFloat()
                videoView.scaleY = width.toFloat() / height.toFloat()
                val transform = Matrix()
                transform.setScale(1f, 1f)
                textureView!!.setTransform(transform)
                KDClient.instance.callManager().startFloatVideo(surface)
                Log.e(
                    "CallFloatWindow",
                    "remoteView: width:" + width + "     height:" + height + "   " + videoView.surfaceTexture + " ====== " + surface
                )
            }
        })

        val defaultLocalWidth = SizeUtils.dp2px(96f)
        val defaultLocalHeight = SizeUtils.dp2px(128f)
        val localParamsTexture =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val params = RelativeLayout.LayoutParams(defaultLocalWidth, defaultLocalHeight)
        surfaceParent.setLayoutParams(params)
        textureView!!.setLayoutParams(localParamsTexture)
        surfaceParent.addView(this.textureView)
    }

    fun dismiss() {
        // The null checks let dismiss be called more than once without stopping video or removing
        // the view twice.
        if (textureView != null) {
            textureView = null
            KDClient.instance.callManager().stopVideo()
        }

        if (floatView != null) {
            windowManager.removeView(floatView)
            floatView = null
        }
    }



    /**
     * 缓慢移动到边缘
     */
    private fun smoothScrollToBorder() {
        LogUtils.i(TAG, "screenWidth: $screenWidth, floatViewWidth: $floatViewWidth")
        // Snaps to whichever side holds the window's centre: with screenWidth 1080 and
        // floatViewWidth 280, splitLine = 400, so x=300 animates to 0 (flush right) and x=500
        // animates to 800 (flush left).
        val splitLine = screenWidth / 2 - floatViewWidth / 2
        val left = layoutParams!!.x
        val top = layoutParams!!.y
        val targetX = if (left < splitLine) 0 else screenWidth - floatViewWidth
        val animator = ValueAnimator.ofInt(left, targetX)
        animator.setDuration(100).addUpdateListener { animation: ValueAnimator ->
            if (floatView == null) {
                return@addUpdateListener
            }
            val value = animation.animatedValue
            LogUtils.i(TAG, "onAnimationUpdate, value: $value")
            layoutParams!!.x = value as Int
            layoutParams!!.y = top
            //更新悬浮窗位置
            windowManager.updateViewLayout(floatView, layoutParams)
        }
        animator.start()
    }

    private fun getSupportedWindowType(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
        }
    }

    companion object {
        private const val TAG = "FloatWindow"

        private var instance: CallFloatWindow? = null

        @JvmStatic
        fun getInstance(context: Context): CallFloatWindow {
            // The context given on the first call is kept for the life of the process; later
            // contexts are ignored.
            if (instance == null) {
                instance = CallFloatWindow(context)
            }
            return instance!!
        }
    }
}
