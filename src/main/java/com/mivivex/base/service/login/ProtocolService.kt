/*
 * Provider contract, resolved through ARouter, that starts the protocol flow from an activity with
 * optional extras.
 */
package com.mivivex.base.service.login

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.template.IProvider

interface ProtocolService : IProvider {

    fun start(context: Context?, activity: Activity, bundle: Bundle?)
}
