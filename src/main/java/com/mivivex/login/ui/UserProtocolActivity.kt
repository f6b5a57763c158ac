/*
 * Same flow as the private protocol screen, but requests the user protocol. The back image
 * finishes the activity, and initData loads the text once in a lifecycle-bound coroutine. The text
 * is rendered from HTML into the single text view.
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
class UserProtocolActivity : BaseActivity<NoViewModel, ViewDataBinding>() {
    override fun onBundle(bundle: Bundle) {
    }

    /**
     * Shares the private protocol layout, which is why the view ids below are img_back and
     * tv_private.
     */
    override fun getLayoutResId(): Int = R.layout.activity_private

    override fun initView() {
        findViewById<ImageView>(R.id.img_back).setOnClickListener { finish() }


    }

    override fun initData() {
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
            apiCenter.getUserProtocol()
        val data = (body as BaseModel<*>).data as String
        findViewById<TextView>(R.id.tv_private).text = Html.fromHtml(data)
    }

}
