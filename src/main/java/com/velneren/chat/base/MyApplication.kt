/*
 * Sets up process-wide libraries at start-up and keeps process-wide access points: the current
 * Application, a video cache proxy built on first use, and the websocket service with its client
 * once bound. onCreate stores the instance first, then initializes MMKV, ARouter, Koin, LitePal,
 * Utils and the call SDK, and last starts DelayInitService. Callers start the websocket service
 * with startJWebSClientService and bind to it with bindService. client and jWebSClientService stay
 * null until the connection callback runs.
 */
package com.velneren.chat.base

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.Utils
import com.danikula.videocache.HttpProxyCacheServer
import com.mivivex.chat.client.KDSepClientManager
import com.tencent.mmkv.MMKV
import com.velneren.chat.di.allModule
import com.velneren.chat.service.DelayInitService
import com.velneren.chat.socket.JWebSocketClientService
import com.velneren.chat.socket.JavaWebSocketClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.litepal.LitePal

class MyApplication : Application() {

    companion object {
        /**
         * Set in onCreate; before that, getInstance and getApplicationContext return null.
         */
        @JvmField
        var instance: MyApplication? = null

        @JvmStatic
        fun getInstance(): MyApplication? = instance

        /**
         * Not @JvmStatic: a static getApplicationContext() would clash with Context's own.
         */
        fun getApplicationContext(): Context? = instance?.applicationContext

        /**
         * Built on the first getProxy call and reused after that.
         */
        private var proxy: HttpProxyCacheServer? = null

        /**
         * 视频缓存代理，首次调用时创建
         */
        @JvmStatic
        fun getProxy(): HttpProxyCacheServer {
            // Needs onCreate to have run, since the proxy is built from instance and the !! throws
            // while it is null.
            if (proxy == null) {
                proxy = HttpProxyCacheServer(instance!!)
            }
            return proxy!!
        }
    }

    @JvmField
    var client: JavaWebSocketClient? = null

    @JvmField
    var jWebSClientService: JWebSocketClientService? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type gives null through the safe cast, which leaves both
            // fields null.
            jWebSClientService = (service as? JWebSocketClientService.JWebSocketClientBinder)?.service
            client = jWebSClientService?.client
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before everything else, so the static getters answer from here on.
        instance = this
        // Must run before UserManager is first touched, because UserManager calls
        // MMKV.defaultMMKV() when it is initialized.
        MMKV.initialize(this)
        ARouter.init(this)
        startKoin {
            androidContext(this@MyApplication)
            // allModule already holds the login modules (retrofit, login repository and ViewModel).
            modules(allModule)
        }
        LitePal.initialize(this)
        Utils.init(this)
        // The call SDK's appId comes from the system property call.appId; unset gives "".
        KDSepClientManager.instance.init(this, System.getProperty("call.appId", ""))
        // Started after all of the initializers above, with the extra taskName set to "init".
        startService(Intent(this, DelayInitService::class.java).putExtra("taskName", "init"))
    }

    /**
     * 绑定websocket服务，连接后保存服务及其client
     */
    fun bindService() {
        // BIND_AUTO_CREATE creates the service if it is not running. The fields are filled in
        // later, asynchronously, by serviceConnection.
        bindService(Intent(this, JWebSocketClientService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * 启动websocket服务
     */
    fun startJWebSClientService() {
        startService(Intent(this, JWebSocketClientService::class.java))
    }
}
