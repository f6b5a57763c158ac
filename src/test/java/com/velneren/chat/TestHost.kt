package com.velneren.chat

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.test.platform.app.InstrumentationRegistry
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.github.dfqin.grantor.PermissionActivity
import com.mivivex.base.model.LoginInfo
import com.mivivex.login.UserManager
import com.mivivex.login.ui.LoginPassActivity
import com.mivivex.login.ui.RegisterActivity
import com.velneren.chat.base.MyApplication
import com.velneren.chat.socket.JWebSocketClientService
import com.velneren.chat.ui.home.HomeFragment
import com.velneren.chat.ui.space.SpaceFragment
import org.junit.Assert.assertEquals
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowToast
import stubserver.ChatServer
import kotlin.concurrent.thread

/**
 * Does the host's part for the tests: the stub chat server on one loopback port (fresh state for each
 * test), the activities and services the app starts, and the main looper.
 */
object TestHost {
    private var port = 0
    lateinit var server: ChatServer
    private val controllers = mutableListOf<ActivityController<*>>()
    private var socketService: JWebSocketClientService? = null

    val app: MyApplication get() = RuntimeEnvironment.getApplication() as MyApplication

    /** Starts the stub server and points the app's server setting at it; call before the app is touched. */
    fun start() {
        allow = true
        server = ChatServer(port)
        port = server.start()
        System.setProperty("chat.server", "127.0.0.1:$port")
        // The host creates the websocket service when the app binds it.
        val controller = Robolectric.buildService(JWebSocketClientService::class.java).create()
        socketService = controller.get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, JWebSocketClientService::class.java), controller.get().onBind(Intent()))
    }

    fun stop() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
        // closeBlocking() waits for ever on a client whose connect thread has not begun yet, so the wait is bounded.
        socketService?.client?.let { client -> thread(isDaemon = true) { runCatching { client.closeBlocking() } }.join(5000) }
        socketService = null
        runCatching { UserManager.removeLoginInfo() }
        stopKoin()
        server.stop()
        // Each test is a new app process: the main screen's singleton pages start anew (surefire's argLine
        // keeps the JIT from folding the old ones into their getters).
        newProcess(HomeFragment::class.java, SpaceFragment::class.java)
        // ... and the login LiveData holds no value yet.
        val field = { name: String -> LiveData::class.java.getDeclaredField(name).apply { isAccessible = true } }
        field("mVersion").setInt(UserManager.loginLiveData, -1)
        field("mData").set(UserManager.loginLiveData, field("NOT_SET").get(null))
    }

    private fun newProcess(vararg classes: Class<*>) {
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        for (cls in classes) {
            val field = cls.getDeclaredField("instance\$delegate")
            @Suppress("DEPRECATION")
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field),
                lazy { cls.getDeclaredConstructor().newInstance() })
        }
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        services()
        idle()
        return controller.get()
    }

    /** Builds the activity the app started last, checking its class. */
    fun <T : Activity> next(cls: Class<T>): T {
        var intent: Intent? = null
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            intent = i
            if (i.component?.className == cls.name) break
        }
        assertEquals(cls.name, intent?.component?.className)
        return launch(cls, intent)
    }

    /** Runs the services the app started, as the host would. */
    fun services() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            when (intent.component?.className) {
                JWebSocketClientService::class.java.name -> {
                    socketService?.onStartCommand(intent, 0, 1)
                    // On a device the bound connection is delivered after onStartCommand has run.
                    val binder = socketService?.onBind(intent)
                    shadowOf(app).boundServiceConnections.forEach { it.onServiceConnected(intent.component, binder) }
                }
                else -> {
                    val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1)
                }
            }
        }
    }

    /** Registers [phone] through RegisterActivity with the code the server issued for it. */
    fun register(phone: String, password: String = "pass1234") {
        val screen = launch(RegisterActivity::class.java)
        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        screen.findViewById<Button>(R.id.btn_get_code).performClick()
        waitFor("the SMS code") { server.lastCode(phone) != null }
        screen.findViewById<EditText>(R.id.et_password).setText(password)
        screen.findViewById<EditText>(R.id.et_code).setText(server.lastCode(phone))
        screen.findViewById<CheckBox>(R.id.cb_check).isChecked = true
        screen.findViewById<Button>(R.id.btn_register).performClick()
        waitFor("registration") { screen.isFinishing }
    }

    /** Logs in through LoginPassActivity and returns the stored login. */
    fun login(phone: String, password: String = "pass1234"): LoginInfo {
        val screen = launch(LoginPassActivity::class.java)
        screen.findViewById<EditText>(R.id.et_phone).setText(phone)
        screen.findViewById<EditText>(R.id.et_password).setText(password)
        screen.findViewById<Button>(R.id.btn_login).performClick()
        waitFor("login") { screen.isFinishing }
        return UserManager.getLoginInfo()!!
    }

    /** The text of the latest toast (utilcode's ToastUtils writes it into the toast's own view). */
    fun toast(): String? = idle().let {
        ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
    }

    private val startedActivities = ShadowInstrumentation::class.java.getDeclaredField("startedActivities").apply { isAccessible = true }

    /** The user's answer to the system permission dialogs: "allow" unless a test says otherwise. */
    var allow = true

    /**
     * Runs the main looper. Where the app asks for a permission, builds grantor's PermissionActivity as a device
     * would and answers its system request with [allow].
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST")
        val started = startedActivities.get(shadowOf(InstrumentationRegistry.getInstrumentation())) as MutableList<Intent>
        while (true) {
            val intent = started.firstOrNull { it.component?.className == PermissionActivity::class.java.name } ?: break
            started.remove(intent)
            val screen = launch(PermissionActivity::class.java, intent)
            val request = shadowOf(screen).lastRequestedPermission ?: continue
            if (allow) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val answer = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets the app's network and socket threads hand their results to the main looper until [done]. */
    fun waitFor(what: String = "condition", seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            idle()
            services()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
