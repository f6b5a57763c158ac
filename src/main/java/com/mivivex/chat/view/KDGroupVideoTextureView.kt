/*
 * A TextureView that listens to its own surface texture and passes only the availability event on
 * to an optional OnSurfaceTextureListener; an event that arrives before setListener is dropped.
 * The size, update and destroy callbacks do nothing. Because onSurfaceTextureDestroyed returns
 * false, the view leaves the SurfaceTexture unreleased, and the owner must call releaseResource,
 * which throws if no surface texture exists yet.
 */
package com.mivivex.chat.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import com.mivivex.chat.utils.LogUtils

class KDGroupVideoTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr),
    TextureView.SurfaceTextureListener {

    private var listener: OnSurfaceTextureListener? = null

    init {
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        LogUtils.d("onSurfaceTextureAvailable")
        listener?.let {
            it.onSurfaceTextureAvailable(surface, width, height)
            LogUtils.d("onSurfaceTextureAvailable111111111111")
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // False tells TextureView not to release the texture itself, so it stays valid for its
        // consumer until releaseResource.
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    fun releaseResource() {
        surfaceTexture!!.release()
    }

    fun setListener(listener: OnSurfaceTextureListener) {
        this.listener = listener
    }

    interface OnSurfaceTextureListener {
        fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int)
    }
}
