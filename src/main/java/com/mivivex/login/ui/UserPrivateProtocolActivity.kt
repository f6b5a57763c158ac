/*
 * Fetches the private protocol from the server and shows it as formatted HTML in one text view,
 * with a back image that closes the screen. initView wires the back image, then initData starts a
 * coroutine that runs protocol(). protocol() builds the API service, suspends until the reply
 * arrives, reads its data as a String and sets the rendered text.
 */
package com.mivivex.login.ui

import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView

import androidx.databinding.ViewDataBinding
import androidx.lifecycle.coroutineScope

import com.mivivex.base.base.BaseActivity
import com.mivivex.base.base.NoViewModel
import com.mivivex.login.R
import com.mivivex.login.api.ApiService
import com.win.lib_net.model.BaseModel
import com.win.lib_net.net.RetrofitClient

import kotlinx.coroutines.launch

@Suppress("ktlint:standard:chain-method-continuation")
class UserPrivateProtocolActivity : BaseActivity<NoViewModel, ViewDataBinding>() {

    override fun getLayoutResId(): Int = R.layout.activity_private

    /**
     * No intent extras are read, so the screen depends only on the server reply.
     */
    override fun onBundle(bundle: Bundle) {
    }

    override fun initView() {

        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }

    }

    override fun initData() {
        // The coroutine is tied to the activity lifecycle, so leaving the screen cancels the
        // pending request.
        lifecycle.coroutineScope.launch {
            // A failed request or a reply without text leaves the page blank.
            try {
                protocol()
            } catch (e: Exception) {
            }
        }

    }

    private suspend fun protocol() {
        val apiCenter =
            RetrofitClient.getInstance().create(ApiService::class.java)
        val body =
            apiCenter.getPrivateProtocol()
        val data = (body as BaseModel<*>).data as String
        // Html.fromHtml turns tags in the reply into styled text instead of showing them
        // literally.
        findViewById<TextView>(R.id.tv_private).text = Html.fromHtml(data)
    }

}
