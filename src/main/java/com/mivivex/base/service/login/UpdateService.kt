/*
 * Provider contract, resolved through ARouter, that starts the update flow from an activity.
 */
package com.mivivex.base.service.login

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.alibaba.android.arouter.facade.template.IProvider

interface UpdateService : IProvider {


    fun start(context: Context?, activity: Activity, bundle: Bundle?)
}
