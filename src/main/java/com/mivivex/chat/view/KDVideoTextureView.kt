/*
 * A TextureView that listens to its own SurfaceTexture callbacks and passes only "available" on to
 * one optional OnSurfaceTextureListener. setAspectRatio stores a ratio and a mode, then requests
 * layout. onMeasure then shortens one side (inside mode) or lengthens one side (outside mode) so
 * the measured size matches the ratio. layout centers that size within the parent's measured size.
 * Until a positive ratio is set, measuring and layout pass straight through.
 */
package com.mivivex.chat.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import com.mivivex.chat.utils.LogUtils

class KDVideoTextureView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    TextureView(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {
    /**
     * MODE_FITXY passes validation in setAspectRatio, but onMeasure leaves the specs unchanged for
     * it; layout still centers the view.
     */
    companion object {
        var MODE_INSIDE = 1
            private set
        var MODE_OUTSIDE = 2
            private set
        val MODE_FITXY = 0
    }
    /**
     * Null until setListener is called, and each call replaces it.
     */
    private var listener:OnSurfaceTextureListener?=null

    /**
     * Width divided by height; any value not above zero turns off both the resizing and the
     * centering.
     */
    private var targetAspect = -1.0 // initially use default window size
    private var aspectMode = MODE_OUTSIDE

    /**
     * Only a listener set before the surface becomes available receives this call.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        LogUtils.d("onSurfaceTextureAvailable")
        if (listener!=null){
            listener!!.onSurfaceTextureAvailable(surface, width, height)
            LogUtils.d("onSurfaceTextureAvailable111111111111")
        }
    }
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Returning false means the view does not release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

    }

    /**
     *
     * @param aspectRatio target aspect ratio, 0 to keep the measured size
     * @param mode adjust mode to target window
     */
    fun setAspectRatio(mode: Int, aspectRatio: Double) {
        // Any other mode throws IllegalArgumentException, and a negative ratio throws through
        // require, so the initial -1 cannot be set again.
        if (mode == MODE_INSIDE || mode == MODE_OUTSIDE || mode == MODE_FITXY) {
            require(aspectRatio >= 0) { "illegal aspect ratio" }
            // Identical repeated calls skip requestLayout.
            if (this.targetAspect != aspectRatio || aspectMode != mode) {
                this.targetAspect = aspectRatio
                aspectMode = mode
                requestLayout() // request re-layout when aspect ratio changed
            }
        } else {
            throw IllegalArgumentException("illegal mode")
        }
    }
    /**
     * Needed so the overridden callbacks are invoked at all.
     */
    init {
        surfaceTextureListener = this
    }
    interface OnSurfaceTextureListener{
        fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int)
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec
        if (targetAspect > 0.0) {
            var initialWidth = MeasureSpec.getSize(newWidthMeasureSpec)
            var initialHeight = MeasureSpec.getSize(newHeightMeasureSpec)

            val viewAspectRatio = initialWidth.toDouble() / initialHeight
            // Example: target 16/9 ≈ 1.778 in a 1080x1080 spec gives a view ratio of 1.0, so the
            // difference is 0.778; a positive value means the target is wider than the space.
            val aspectDifference = targetAspect / viewAspectRatio - 1
            // A mismatch within 1% keeps the original specs.
            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectMode != MODE_FITXY) {
                    if (aspectMode == MODE_INSIDE) {
                        // Inside mode with 1080x1080 and 1.778 gives a height of 1080 / 1.778 =
                        // 607 (truncated), so the result fits within the space.
                        if (aspectDifference > 0) {
                            initialHeight = (initialWidth / targetAspect).toInt()
                        } else {
                            initialWidth = (initialHeight * targetAspect).toInt()
                        }
                    } else if (aspectMode == MODE_OUTSIDE) {
                        // Outside mode gives a width of 1080 * 1.778 = 1920, which is wider than
                        // the space; layout then centers the overflow.
                        if (aspectDifference > 0) {
                            initialWidth = (initialHeight * targetAspect).toInt()
                        } else {
                            initialHeight = (initialWidth / targetAspect).toInt()
                        }
                    }
                    // EXACTLY forces these sizes whatever mode the parent gave.
                    newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(initialWidth, MeasureSpec.EXACTLY)
                    newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(initialHeight, MeasureSpec.EXACTLY)
                }
            }
        }
        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }


    /**
     * With a ratio set, the passed bounds are replaced. For example, a 1920x1080 view in a
     * 1080x1080 parent gets l = -420, r = 1500, t = 0, b = 1080, so both sides extend equally past
     * the parent.
     */
    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        //居中显示
        var l = l
        var t = t
        var r = r
        var b = b
        if (targetAspect > 0) {
            val p = parent as View
            if (p != null) {
                val pw = p.measuredWidth
                val ph = p.measuredHeight
                val w = measuredWidth
                val h = measuredHeight
                t = (ph - h) / 2
                l = (pw - w) / 2
                r = l + w
                b = t + h
            }
        }
        super.layout(l, t, r, b)
    }

    fun setListener(listener: OnSurfaceTextureListener) {
        this.listener = listener
    }
}
