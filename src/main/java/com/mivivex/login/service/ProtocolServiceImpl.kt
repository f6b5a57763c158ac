/*
 * Routed ProtocolService that opens a screen. start builds an Intent for the runtime class of the
 * given activity, copies any bundle extras into it, and launches it from context.
 */
package com.mivivex.login.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.facade.annotation.Route
import com.mivivex.base.service.login.ProtocolService

@Route(path = "/login/protocol")
class ProtocolServiceImpl : ProtocolService {
    override fun init(context: Context?) {
    }

    override fun start(
        context: Context?,
        activity: Activity,
        bundle: Bundle?
    ) {
        var mIntent = Intent(context, activity.javaClass)
        if (bundle != null) {
            mIntent.putExtras(bundle)
        }
        // The !! throws a NullPointerException when context is null, so callers must pass one.
        context!!.startActivity(mIntent)
    }
}
