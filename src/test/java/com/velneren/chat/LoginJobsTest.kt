/*
 * Robolectric tests drive the login module's screens end to end against the server that TestHost
 * provides. Each test registers accounts through TestHost, launches activities, types into fields
 * and clicks views, then checks the latest toast, whether screens are finishing and the stored
 * login. Around every test the instance is registered with the default EventBus, so onEvent
 * collects into events each EventCenter code posted while the test runs, and tests search those
 * codes for LOGIN_SUCCESS. SMS codes are read back from TestHost.server once the send toast
 * appears, so getCode has to come after the phone number is typed.
 */
package com.velneren.chat

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.service.login.LoginServiceImplWrap
import com.mivivex.login.UserManager
import com.mivivex.login.ui.LoginActivity
import com.mivivex.login.ui.LoginPassActivity
import com.mivivex.login.ui.RegisterActivity
import com.mivivex.login.ui.UpdatePasswordActivity
import com.mivivex.login.ui.UpdatePhoneActivity
import com.mivivex.login.ui.UpdatePhoneNextActivity
import com.mivivex.login.ui.UserPrivateProtocolActivity
import com.mivivex.login.ui.UserProtocolActivity
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.mine.SetAboutActivity
import com.velneren.chat.ui.mine.SetActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Shared by most tests as the account's phone; the phone-change test adds a second number next
     * to it.
     */
    private val phone = "13800000001"
    /**
     * Only onEvent adds to this, and JUnit creates a new instance for each test method, so it
     * starts empty every time.
     */
    private val events = mutableListOf<Int>()

    /**
     * TestHost is started before the instance joins EventBus, and tearDown undoes the two steps in
     * reverse order.
     */
    @Before fun setUp() {
        TestHost.start()
        // EventBus refuses to register an object with no @Subscribe method; onEvent is what makes
        // this call valid.
        EventBus.getDefault().register(this)
    }

    @After fun tearDown() {
        // The default EventBus outlives the test, so without this a finished test's instance would
        // keep receiving events posted by later tests.
        EventBus.getDefault().unregister(this)
        TestHost.stop()
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread; only the event code
     * is kept.
     */
    @Subscribe fun onEvent(event: EventCenter<*>) { events.add(event.eventCode) }

    /**
     * Each view helper looks its view up by id on the activity, so an id the layout lacks fails at
     * the call on the null result.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The whole toast text is compared, so the expected string must match the app's message
     * exactly, trailing full stop included.
     */
    private fun waitToast(text: String) = TestHost.waitFor("toast $text") { TestHost.toast() == text }

    /** Waits long enough for a request to have come back, then checks that nothing new was shown. */
    private fun assertNothingSent(text: String) {
        // Comparing the toast count as well catches a second toast even when it repeats the same
        // text.
        val shown = ShadowToast.shownToastCount()
        // Half a second gives any request that was sent time to answer before the text and the
        // count are compared.
        Thread.sleep(500)
        TestHost.idle()
        assertEquals(text, TestHost.toast())
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    /** Asks for the SMS code on [screen] with [button] and waits for the server's answer. */
    private fun getCode(screen: Activity, button: Int, phone: String): String {
        screen.click(button)
        waitToast("验证码发送成功.")
        // The !! makes the test fail here if the server stored no code for this phone.
        return TestHost.server.lastCode(phone)!!
    }

    @Test
    fun codeLoginCountsDownSavesUserPostsLoginEventAndCloses() {
        TestHost.register(phone)
        val login = TestHost.launch(LoginActivity::class.java)
        login.type(R.id.et_phone, phone)
        val code = getCode(login, R.id.btn_get_code, phone)
        // Right after a send, the button label switches to a countdown that starts with the
        // remaining-time prefix.
        assertTrue(login.text(R.id.btn_get_code).startsWith("剩余"))
        // Advancing the main looper by 61 seconds of fake time runs the countdown out, after which
        // the original label must be back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals("获取验证码", login.text(R.id.btn_get_code))
        // The code fetched before the countdown ran out is still accepted afterwards.
        login.type(R.id.et_code, code)
        login.click(R.id.btn_login_code)
        TestHost.waitFor("login") { login.isFinishing }
        assertEquals("登录成功.", TestHost.toast())
        assertTrue(EventConstant.LOGIN_SUCCESS in events)
        assertEquals(phone, UserManager.getLoginInfo()!!.phone)
    }

    @Test
    fun codeLoginEmptyPhoneSendsNothingAndWrongCodeShowsServerMessage() {
        TestHost.register(phone)
        val login = TestHost.launch(LoginActivity::class.java)
        // Login with an empty phone field is refused on the screen itself.
        login.click(R.id.btn_login_code)
        assertEquals("手机号不能为空", TestHost.toast())
        // The same text and no new toast after the wait show that no request went out.
        assertNothingSent("手机号不能为空")
        login.type(R.id.et_phone, phone)
        getCode(login, R.id.btn_get_code, phone)
        // Chooses a code that cannot match the real one: 000000, unless that happens to be the
        // code sent, in which case 111111.
        login.type(R.id.et_code, "000000".takeIf { it != TestHost.server.lastCode(phone) } ?: "111111")
        login.click(R.id.btn_login_code)
        waitToast("验证码错误.")
        // A refused code leaves the screen open and stores no login.
        assertFalse(login.isFinishing)
        assertFalse(UserManager.isLogin())
    }

    @Test
    fun passwordLoginFromLoginScreenClosesBothLoginScreens() {
        TestHost.register(phone)
        val login = TestHost.launch(LoginActivity::class.java)
        // The password screen is opened from the code-login screen, so both are on the stack for
        // the checks at the end.
        login.click(R.id.btn_pass_login)
        val pass = TestHost.next(LoginPassActivity::class.java)
        pass.type(R.id.et_phone, phone)
        // A wrong password first shows the server's error and keeps the screen open.
        pass.type(R.id.et_password, "wrong")
        pass.click(R.id.btn_login)
        waitToast("密码错误.")
        assertFalse(pass.isFinishing)
        pass.type(R.id.et_password, "pass1234")
        pass.click(R.id.btn_login)
        TestHost.waitFor("login") { pass.isFinishing }
        // The expected success toast here is the single character ".".
        assertEquals(".", TestHost.toast())
        // Logging in from the password screen also finishes the code-login screen beneath it.
        assertTrue(login.isFinishing)
        assertTrue(EventConstant.LOGIN_SUCCESS in events)
        // The stored login is read through LoginServiceImplWrap here, where the code-login test
        // reads it through UserManager.
        assertEquals(phone, LoginServiceImplWrap.getLoginInfo()!!.phone)
    }

    @Test
    fun registerFromLoginReturnsToLoginAndTheNewAccountLogsIn() {
        // No account is registered beforehand; the flow under test creates it.
        val login = TestHost.launch(LoginActivity::class.java)
        login.click(R.id.btn_register)
        val register = TestHost.next(RegisterActivity::class.java)
        register.type(R.id.et_phone, phone)
        val code = getCode(register, R.id.btn_get_code, phone)
        register.type(R.id.et_password, "pass1234")
        register.type(R.id.et_code, code)
        // The agreement box must be ticked, or registration stops at its first check.
        register.findViewById<CheckBox>(R.id.cb_check).isChecked = true
        register.click(R.id.btn_register)
        TestHost.waitFor("registration") { register.isFinishing }
        assertEquals("注册成功.", TestHost.toast())
        // A successful registration finishes only the register screen and returns to the
        // still-open login screen.
        assertFalse(login.isFinishing)
        // TestHost.login succeeding for the new phone shows the account really exists on the
        // server.
        assertEquals(phone, TestHost.login(phone).phone)
    }

    @Test
    fun registerChecksBoxThenEachFieldThenTheCode() {
        val register = TestHost.launch(RegisterActivity::class.java)
        // The checks run in a fixed order: agreement box, then phone, then password, then code;
        // each click below clears one of them.
        register.click(R.id.btn_register)
        assertEquals("请选勾选服务协议.", TestHost.toast())
        register.findViewById<CheckBox>(R.id.cb_check).isChecked = true
        register.click(R.id.btn_register)
        assertEquals("手机号不能为空.", TestHost.toast())
        register.type(R.id.et_phone, phone)
        register.click(R.id.btn_register)
        assertEquals("密码不能为空.", TestHost.toast())
        register.type(R.id.et_password, "pass1234")
        register.click(R.id.btn_register)
        // A missing code is refused before any request, which the unchanged toast count confirms.
        assertNothingSent("验证码不能为空.")
        register.type(R.id.et_code, "000000")
        register.click(R.id.btn_register)
        // With the fields filled, a bad code does reach the server, whose error is shown.
        waitToast("验证码错误.")
        assertFalse(register.isFinishing)
    }

    @Test
    fun forgotPasswordFromPasswordLoginReplacesTheOldPassword() {
        TestHost.register(phone)
        val pass = TestHost.launch(LoginPassActivity::class.java)
        // The forgotten-password link opens the shared update screen in its password mode, which
        // the title shows.
        pass.click(R.id.btn_forget_password)
        val update = TestHost.next(UpdatePhoneActivity::class.java)
        assertEquals("更换密码", update.text(R.id.tv_title))
        update.type(R.id.et_phone, phone)
        // On this screen the send-code control is the subtitle view, and a successful send moves
        // on to UpdatePasswordActivity.
        val code = getCode(update, R.id.tv_sub_title, phone)
        val next = TestHost.next(UpdatePasswordActivity::class.java)
        // The phone typed on the first screen is carried over to the next one.
        assertEquals(phone, next.text(R.id.tv_phone_input))
        next.type(R.id.et_password, "new5678")
        next.type(R.id.et_code, "000000".takeIf { it != code } ?: "111111")
        next.click(R.id.btn_submit)
        waitToast("密码更改失败,请稍后重试.")
        // After the failure the submit button is enabled again, so the user can retry.
        assertTrue(next.findViewById<Button>(R.id.btn_submit).isEnabled)
        next.type(R.id.et_code, code)
        next.click(R.id.btn_submit)
        TestHost.waitFor("password change") { next.isFinishing }
        assertEquals("密码更改成功.", TestHost.toast())
        // Turned on return, a device rebuilds the screen with its own intent: still the password flow.
        assertEquals("更换密码", TestHost.launch(UpdatePhoneActivity::class.java, update.intent).text(R.id.tv_title))
        // The old password is now refused and the new one is accepted.
        val again = TestHost.launch(LoginPassActivity::class.java)
        again.type(R.id.et_phone, phone)
        again.type(R.id.et_password, "pass1234")
        again.click(R.id.btn_login)
        waitToast("密码错误.")
        assertEquals(phone, TestHost.login(phone, "new5678").phone)
        // Settings opens the same flow through the routed update service.
        TestHost.launch(SetActivity::class.java).click(R.id.btn_update_password)
        assertEquals("更换密码", TestHost.next(UpdatePhoneActivity::class.java).text(R.id.tv_title))
    }

    @Test
    fun changePhoneFromSettingsThenTheAccountLogsInWithTheNewPhone() {
        val newPhone = "13800000002"
        TestHost.register(phone)
        // The user id is kept so the test can check that the new phone logs into the same account.
        val id = TestHost.login(phone).user_id
        TestHost.launch(SetActivity::class.java).click(R.id.btn_update_phone)
        val update = TestHost.next(UpdatePhoneActivity::class.java)
        assertEquals("更换手机号", update.text(R.id.tv_title))
        update.type(R.id.et_phone, newPhone)
        // The code is sent to and read back for the new number, not the old one.
        val code = getCode(update, R.id.tv_sub_title, newPhone)
        val next = TestHost.next(UpdatePhoneNextActivity::class.java)
        assertEquals(newPhone, next.text(R.id.tv_phone_input))
        next.type(R.id.et_code, code)
        next.click(R.id.btn_submit)
        TestHost.waitFor("phone change") { next.isFinishing }
        assertEquals("手机号更新成功", TestHost.toast())
        // Logging in with the new phone yields the same user id as before the change.
        assertEquals(id, TestHost.login(newPhone).user_id)
    }

    @Test
    fun agreementAndPrivacyShowTheServersHtmlFromRegisterAboutAndFirstStart() {
        // Both protocol pages show their server text in a view with the same id, so one helper
        // waits for either page.
        fun shows(cls: Class<out Activity>, text: String) {
            val page = TestHost.next(cls)
            TestHost.waitFor(text) { page.text(R.id.tv_private).contains(text) }
        }
        val agreement = "欢迎使用本应用"
        val privacy = "我们仅收集提供服务所需的信息"
        val register = TestHost.launch(RegisterActivity::class.java)
        register.click(R.id.tv_protocol); shows(UserProtocolActivity::class.java, agreement)
        register.click(R.id.tv_private); shows(UserPrivateProtocolActivity::class.java, privacy)
        val about = TestHost.launch(SetAboutActivity::class.java)
        about.click(R.id.tv_user_serve_protocol); shows(UserProtocolActivity::class.java, agreement)
        about.click(R.id.tv_user_private_protocol); shows(UserPrivateProtocolActivity::class.java, privacy)
        // The first-start dialog shown once the main screen opens carries the same two links.
        TestHost.launch(SplashActivity::class.java)
        TestHost.next(MainAppActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<android.view.View>(R.id.tv_user_protocol).performClick()
        shows(UserProtocolActivity::class.java, agreement)
        dialog.findViewById<android.view.View>(R.id.tv_user_privilege).performClick()
        shows(UserPrivateProtocolActivity::class.java, privacy)
    }

    @Test
    fun agreementAndPrivacyStayOpenWhenTheServerCannotBeReached() {
        // As on a device, an exception that nothing catches ends the app.
        var crash: Throwable? = null
        // The previous handler is kept so that the finally block can restore it for later tests.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler records the error instead of ending the process, so the test can assert none
        // was thrown.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        try {
            val register = TestHost.launch(RegisterActivity::class.java)
            // The server is stopped only after the register screen is up, so only the protocol
            // pages' requests fail.
            TestHost.server.stop()
            register.click(R.id.tv_protocol)
            val agreement = TestHost.next(UserProtocolActivity::class.java)
            register.click(R.id.tv_private)
            val privacy = TestHost.next(UserPrivateProtocolActivity::class.java)
            // One second of real time gives the failed requests time to return before the checks.
            Thread.sleep(1000)
            TestHost.idle()
            assertNull(crash)
            // Both pages must still be open despite their requests failing.
            assertFalse(agreement.isFinishing || privacy.isFinishing)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun loggedOutStartOpensLoginAndSettingsLogoutClearsTheLogin() {
        TestHost.register(phone)
        TestHost.launch(SplashActivity::class.java)
        // With no login stored, reaching the main screen leads on to the login screen.
        TestHost.next(MainAppActivity::class.java)
        assertFalse(LoginServiceImplWrap.isLogin())
        TestHost.next(LoginActivity::class.java)
        // A login made through TestHost is visible to the app's login service, token included.
        val info = TestHost.login(phone)
        assertTrue(LoginServiceImplWrap.isLogin())
        assertEquals(info.token, LoginServiceImplWrap.getLoginInfo()!!.token)
        val set = TestHost.launch(SetActivity::class.java)
        set.click(R.id.btn_exit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.waitFor("logout") { set.isFinishing }
        assertFalse(LoginServiceImplWrap.isLogin())
        assertNull(LoginServiceImplWrap.getLoginInfo())
        // After logout the app opens the login screen again.
        TestHost.next(LoginActivity::class.java)
    }
}
