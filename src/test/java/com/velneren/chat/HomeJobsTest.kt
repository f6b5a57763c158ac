/*
 * Robolectric tests of the home screen: the contact grid, friend requests, search, new friends,
 * making groups, scanning and call shortcuts. Other users are created and driven straight through
 * the server's HTTP API with api, user, request and befriend. The app under test is signed in as
 * ME with signIn and opened with startApp. Rows are read by forcing a layout of each RecyclerView
 * and matching tv_name texts. Started activities are checked through the shadow application's
 * queue. PhoneContacts stands in for the device's contacts store, and push feeds service messages
 * to the app as broadcasts.
 */
package com.velneren.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivivex.base.event.EventCenter
import com.mivivex.base.event.EventConstant
import com.mivivex.base.model.LoginInfo
import com.mivivex.login.UserManager
import com.velneren.chat.base.Constant
import com.velneren.chat.base.MyApplication
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.chat.ChatSingleActivity
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.ui.home.HomeFragment
import com.velneren.chat.ui.home.HomeMakeGroupActivity
import com.velneren.chat.ui.home.HomeSearchActivity
import com.velneren.chat.ui.home.HomeToolActivity
import com.velneren.chat.ui.home.NewFriendActivity
import com.velneren.chat.ui.home.ScanQrActivity
import com.velneren.chat.ui.space.SpacePersonalInfoActivity
import com.win.lib_net.net.RetrofitClient
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The device's contacts store: rows inserted by the test, read back through the query's projection. */
class PhoneContacts : ContentProvider() {
    /**
     * Every inserted row, kept in insertion order for the lifetime of the provider instance.
     */
    private val rows = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri { rows.add(values!!); return uri }
    /**
     * Ignores selection, arguments and sort, and returns every row reduced to the requested
     * columns. A column missing from a row comes back as null.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { rows.forEach { r -> addRow(projection!!.map { r.get(it) }) } }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/**
 * Each test starts a fresh TestHost and stops it afterwards.
 */
@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    private val ME = "13800000000"
    private val BOB = "13800001111"
    private val CARL = "13800002222"
    private val DAN = "13800003333"
    /**
     * The display name the server gives a new user, e.g. 13800001111 gives the prefix plus "1111".
     */
    private fun name(phone: String) = "用户" + phone.takeLast(4)

    private lateinit var me: LoginInfo
    private lateinit var main: MainAppActivity

    /** Another user on another phone, through the server's API. */
    private fun api(path: String, token: String?, vararg fields: Pair<String, Any>): JsonObject {
        // Each field value is sent as its toString, so numbers arrive as decimal text.
        val body = FormBody.Builder().apply { fields.forEach { add(it.first, it.second.toString()) } }.build()
        // The token, if any, goes in the query string. A null token sends no query.
        val url = RetrofitClient.serverUrl("https://chat-server.example/api/$path") + (token?.let { "?token=$it" } ?: "")
        OkHttpClient().newCall(Request.Builder().url(url).post(body).build()).execute().use {
            // The whole response body must be a JSON object. use closes the response once it has
            // been parsed.
            return JsonParser.parseString(it.body!!.string()).asJsonObject
        }
    }

    /**
     * Registers and logs in a phone with password "p". The verification code is read back from the
     * test server. Returns the user id and the token.
     */
    private fun user(phone: String): Pair<Int, String> {
        api("login/getVerifyCode", null, "phone" to phone, "modular" to 1)
        api("login/register", null, "phone" to phone, "password" to "p", "code" to TestHost.server.lastCode(phone)!!)
        val data = api("login/index", null, "phone" to phone, "password" to "p", "type" to 1)["data"].asJsonObject
        return data["id"].asInt to data["token"].asString
    }

    /**
     * The other user asks ME to be friends, using their own token.
     */
    private fun request(from: Pair<Int, String>) = api("friend/sendRequest", from.second, "friend_id" to me.user_id, "type" to 1)

    private fun befriend(other: Pair<Int, String>) {
        request(other)
        // ME accepts with status 1.
        api("friend/handle", me.token, "friend_id" to other.first, "status" to 1)
    }

    /**
     * The first page of a list endpoint, reduced to one string field per entry.
     */
    private fun listNames(token: String, path: String, key: String) =
        api(path, token, "page" to 1)["data"].asJsonArray.map { it.asJsonObject[key].asString }

    private fun signIn() {
        TestHost.register(ME)
        me = TestHost.login(ME)
    }

    /** The app's start; the first-start consent is agreed to. Returns the home contact grid. */
    private fun startApp(): RecyclerView {
        TestHost.launch(SplashActivity::class.java)
        main = TestHost.next(MainAppActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        TestHost.idle()
        // Drains the started-activity queue, including the battery settings screen opened on
        // start, so later started calls see only new starts.
        while (shadowOf(TestHost.app).nextStartedActivity != null) Unit // the battery settings screen
        return main.findViewById(R.id.rv_friend_list)
    }

    private fun openTools(): HomeToolActivity {
        main.findViewById<View>(R.id.img_add).performClick()
        return TestHost.next(HomeToolActivity::class.java)
    }

    private fun rows(rv: RecyclerView): List<View> {
        // Measures and lays out at 1080 by 6000 px, so the rows fit and get bound. Only children
        // that fit in that area are returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 6000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.name() = findViewById<TextView>(R.id.tv_name).text.toString()
    private fun names(rv: RecyclerView) = rows(rv).map { it.name() }
    private fun row(rv: RecyclerView, name: String) = rows(rv).first { it.name() == name }
    /**
     * The names of request cards, the only rows that have an agree button.
     */
    private fun cards(rv: RecyclerView) = rows(rv).filter { it.findViewById<View>(R.id.img_agree) != null }.map { it.name() }
    // ToastUtils writes the text into the toast's own view.

    /** The extras of the last activity the app started of [cls]. */
    private fun started(cls: Class<*>): Bundle {
        while (true) {
            // Skips starts of other classes. It fails with an AssertionError once the queue is
            // empty, and returns an empty Bundle when the intent has no extras.
            val intent = shadowOf(TestHost.app).nextStartedActivity ?: throw AssertionError("${cls.simpleName} not started")
            if (intent.component?.className == cls.name) return intent.extras ?: Bundle()
        }
    }

    /** Clicks the first item of a swipe row's left or right menu. */
    private fun menu(row: View, side: Int) = row.findViewById<ViewGroup>(side).getChildAt(0).performClick()

    private fun push(type: String) {
        // Sends the broadcast on the same action that ChatJobsTest listens on for the service's
        // relayed messages, with an empty data object.
        TestHost.app.sendBroadcast(Intent("com.velneren.service_callback.content")
            .putExtra("message", """{"type":"$type","code":200,"msg":"","data":{}}"""))
        TestHost.idle()
    }

    @Test
    fun contactListShowsFriendsAndGroupsInTwoColumnsAndTheirTilesOpenTheChat() {
        signIn()
        val bob = user(BOB)
        befriend(bob)
        // A group with Bob, created through the API. Its id is kept for comparing with the chat
        // extras.
        val group = api("group/create", me.token, "member_id" to bob.first, "name" to "Team")["data"].asJsonObject["id"].asInt
        val rv = startApp()
        TestHost.waitFor("friends and groups") { names(rv).containsAll(listOf(name(BOB), "Team")) }
        // Two columns in the home grid.
        assertEquals(2, (rv.layoutManager as GridLayoutManager).spanCount)

        row(rv, name(BOB)).performClick()
        var extras = started(ChatWordActivity::class.java)
        // A friend tile opens the chat with the friend's id and name, type 1 and "chat" as its
        // origin.
        assertEquals(listOf(bob.first, name(BOB), 1, "chat"),
            listOf(extras.getInt("id"), extras.getString("nickname"), extras.getInt("type"), extras.getString("from")))
        assertTrue(extras.getInt("room_id") > 0)
        row(rv, "Team").performClick()
        extras = started(ChatWordActivity::class.java)
        // A group tile opens the chat with the group id and name and type 2.
        assertEquals(listOf(group, "Team", 2), listOf(extras.getInt("id"), extras.getString("nickname"), extras.getInt("type")))
    }

    @Test
    fun contactListReloadsOnLoginOnTheEventAndOnRefreshData() {
        signIn()
        befriend(user(BOB))
        val carl = user(CARL)
        befriend(carl)
        // Drops the stored login, so the app starts signed out and the list must stay empty.
        UserManager.removeLoginInfo()
        val rv = startApp()
        assertTrue(names(rv).isEmpty())
        // Signing in must reload the list without any other trigger.
        TestHost.login(ME)
        TestHost.waitFor("the list after login") { name(BOB) in names(rv) }

        api("group/create", carl.second, "member_id" to me.user_id, "name" to "G1")
        // A group created elsewhere appears only after the EXIT_GROUP event reloads the list.
        EventBus.getDefault().post(EventCenter<Any>(EventConstant.EXIT_GROUP))
        TestHost.waitFor("the list after event EXIT_GROUP") { "G1" in names(rv) }
        api("group/create", carl.second, "member_id" to me.user_id, "name" to "G2")
        // Setting refreshData on the fragment reloads the list as well.
        HomeFragment.instance.refreshData.value = true
        TestHost.waitFor("the list after refreshData") { "G2" in names(rv) }
    }

    @Test
    fun phoneContactsAreUploadedAndTheirTilesSendARequestOrSayWhyNot() {
        signIn()
        val bob = user(BOB)
        befriend(user(DAN))
        // Registers PhoneContacts under the contacts authority, so the app's contacts query reads
        // these rows.
        Robolectric.setupContentProvider(PhoneContacts::class.java, ContactsContract.AUTHORITY)
        // Bob is registered but not a friend, the number stored for Carl is not registered, and
        // Dan is already a friend.
        listOf("Bob" to BOB, "Carl" to "13900009999", "Dan" to DAN).forEach { (n, p) ->
            TestHost.app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply { put(Phone.DISPLAY_NAME, n); put(Phone.NUMBER, p) })
        }
        val rv = startApp()
        // Dan appears twice: as a friend tile under his display name and as the contact tile
        // "Dan".
        TestHost.waitFor("the contact tiles") { names(rv).containsAll(listOf(name(DAN), "Bob", "Carl", "Dan")) }

        row(rv, "Carl").performClick()
        assertEquals("好友暂未注册", TestHost.toast())
        row(rv, "Dan").performClick()
        assertEquals("你们已经是好友哦", TestHost.toast())
        row(rv, "Bob").performClick()
        TestHost.waitFor("the request") { TestHost.toast() == "好友申请已发送" }
        // Tapping Bob's contact sends a request, which now shows up in Bob's received requests.
        assertEquals(listOf(name(ME)), listNames(bob.second, "friend/seeRequest", "username"))
    }

    @Test
    fun contactsPermissionDeniedAtFirstStartSaysSo() {
        signIn()
        // Permission requests are refused in this test.
        TestHost.allow = false
        startApp()
        // grantor's tip after a denial: the user cancels it.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals("授权失败...", TestHost.toast())
    }

    @Test
    fun friendRequestCardFromThePushIsAgreedOrRejectedAndGoes() {
        signIn()
        val bob = user(BOB)
        val carl = user(CARL)
        val rv = startApp()
        // The request push reaches the app only through the socket, so the test waits for it to be
        // open.
        TestHost.waitFor("the websocket") { MyApplication.getInstance()?.jWebSClientService?.client?.isOpen == true }

        request(bob)
        TestHost.waitFor("Bob's card") { cards(rv) == listOf(name(BOB)) }
        row(rv, name(BOB)).findViewById<View>(R.id.img_agree).performClick()
        TestHost.waitFor("the card to go") { cards(rv).isEmpty() && name(BOB) in names(rv) }
        assertEquals("已同意", TestHost.toast())

        request(carl)
        TestHost.waitFor("Carl's card") { cards(rv) == listOf(name(CARL)) }
        row(rv, name(CARL)).findViewById<View>(R.id.img_reject).performClick()
        TestHost.waitFor("the card to go") { cards(rv).isEmpty() }
        assertEquals("已删除", TestHost.toast())
        // Rejecting deletes the request. Carl has no friends afterwards and is not on ME's list.
        assertTrue(listNames(carl.second, "friend/friendList", "name").isEmpty())
        assertFalse(name(CARL) in names(rv))
    }

    @Test
    fun toolsScreenOpensAddFriendMakeGroupAndScan() {
        signIn()
        startApp()
        val tools = openTools()
        listOf(R.id.tv_add_friend to NewFriendActivity::class.java, R.id.tv_make_group to HomeMakeGroupActivity::class.java,
            R.id.tv_scan to ScanQrActivity::class.java).forEach { (id, cls) ->
            tools.findViewById<View>(id).performClick()
            // Each tool entry starts its screen.
            assertEquals(cls.name, shadowOf(TestHost.app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun searchShowsResultsAsYouTypeOrTheEmptyTextAndATapOpensThePersonalPage() {
        signIn()
        val bob = user(BOB)
        startApp()
        main.findViewById<View>(R.id.img_search).performClick()
        val search = TestHost.next(HomeSearchActivity::class.java)
        val rv = search.findViewById<RecyclerView>(R.id.rv_search_user)
        val none = search.findViewById<View>(R.id.tv_non_search_data)

        // The first nine digits of Bob's number are enough to match him.
        search.findViewById<EditText>(R.id.et_search).setText(BOB.take(9))
        TestHost.waitFor("results") { names(rv) == listOf(name(BOB)) }
        // The empty text is hidden while there are results.
        assertEquals(View.GONE, none.visibility)
        row(rv, name(BOB)).performClick()
        assertEquals(bob.first, started(SpacePersonalInfoActivity::class.java).getInt("id"))

        search.findViewById<EditText>(R.id.et_search).setText("nobody")
        // A query with no match shows the empty text, and the list is empty.
        TestHost.waitFor("no results") { none.visibility == View.VISIBLE }
        assertTrue(names(rv).isEmpty())
    }

    @Test
    fun newFriendsSendsARequestAndAgreesToAReceivedOneByTheSwipeMenu() {
        signIn()
        val bob = user(BOB)
        val carl = user(CARL)
        request(bob)
        val rv = startApp()
        openTools().findViewById<View>(R.id.tv_add_friend).performClick()
        val screen = TestHost.next(NewFriendActivity::class.java)
        val requests = screen.findViewById<RecyclerView>(R.id.rv_friend_list)
        // The received request from Bob is listed when the screen opens.
        TestHost.waitFor("received requests") { names(requests) == listOf(name(BOB)) }

        screen.findViewById<EditText>(R.id.et_phone).setText(CARL)
        val found = screen.findViewById<RecyclerView>(R.id.rv_search_user)
        TestHost.waitFor("Carl found") { names(found) == listOf(name(CARL)) }
        // Searching by full number finds Carl, and the add button sends him a request.
        row(found, name(CARL)).findViewById<View>(R.id.tianjia).performClick()
        TestHost.waitFor("the request sent") { TestHost.toast() == "好友申请已发送" }
        assertEquals(listOf(name(ME)), listNames(carl.second, "friend/seeRequest", "username"))

        // The right menu agrees. The screen then closes, and Bob appears on the home list.
        menu(row(requests, name(BOB)), R.id.swipe_right)
        TestHost.waitFor("the screen to close") { screen.isFinishing }
        assertEquals("已同意", TestHost.toast())
        assertEquals(listOf(name(ME)), listNames(bob.second, "friend/friendList", "name"))
        TestHost.waitFor("Bob on the home list") { name(BOB) in names(rv) }
    }

    @Test
    fun newFriendsDeletesByTheLeftMenuAndANetworkErrorOnlyShowsAToast() {
        signIn()
        request(user(BOB))
        request(user(CARL))
        var screen = TestHost.launch(NewFriendActivity::class.java)
        var requests = screen.findViewById<RecyclerView>(R.id.rv_friend_list)
        // Requests are listed newest first, so Carl's comes before Bob's.
        TestHost.waitFor("received requests") { names(requests) == listOf(name(CARL), name(BOB)) }
        // The left menu deletes the request, and only Bob's stays on the server.
        menu(row(requests, name(CARL)), R.id.swipe_left)
        TestHost.waitFor("the screen to close") { screen.isFinishing }
        assertEquals("已删除", TestHost.toast())
        assertEquals(listOf(name(BOB)), listNames(me.token!!, "friend/seeRequest", "username"))

        screen = TestHost.launch(NewFriendActivity::class.java)
        requests = screen.findViewById(R.id.rv_friend_list)
        TestHost.waitFor("received requests") { names(requests) == listOf(name(BOB)) }
        // With the server down, agreeing fails. Only a new toast shows, and the screen stays open.
        TestHost.server.stop()
        val shown = ShadowToast.shownToastCount()
        menu(row(requests, name(BOB)), R.id.swipe_right)
        TestHost.waitFor("the error") { ShadowToast.shownToastCount() > shown }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun makeGroupPicksFilteredFriendsRefusesAnEmptyNameAndTheGroupAppears() {
        signIn()
        val bob = user(BOB)
        val carl = user(CARL)
        befriend(bob)
        befriend(carl)
        val rv = startApp()
        openTools().findViewById<View>(R.id.tv_make_group).performClick()
        val screen = TestHost.next(HomeMakeGroupActivity::class.java)
        val members = screen.findViewById<RecyclerView>(R.id.rv_member)
        TestHost.waitFor("friends") { names(members).sorted() == listOf(name(BOB), name(CARL)) }
        // Filters by the last four digits of Carl's number.
        screen.findViewById<EditText>(R.id.et_phone).setText(CARL.takeLast(4))
        // The filter hides rows by visibility rather than removing them, so only visible rows are
        // compared.
        TestHost.waitFor("the filter") { rows(members).filter { it.visibility == View.VISIBLE }.map { it.name() } == listOf(name(CARL)) }
        row(members, name(CARL)).findViewById<View>(R.id.cb_select).performClick()

        val done = screen.findViewById<View>(R.id.toolbar_subtitle)
        done.performClick()
        // Confirming with an empty name is refused with a toast, and the screen stays open.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.card_sure).performClick()
        assertEquals("请填写群名称", TestHost.toast())
        assertFalse(screen.isFinishing)
        done.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_group_name).setText("Team")
        dialog.findViewById<View>(R.id.card_sure).performClick()
        TestHost.waitFor("the group made") { screen.isFinishing }
        assertEquals("创建成功", TestHost.toast())
        TestHost.waitFor("the group on the home list") { "Team" in names(rv) }
        // Only the ticked friend, Carl, is in the new group; Bob does not see it.
        assertTrue("Team" in listNames(carl.second, "friend/friendList", "name"))
        assertFalse("Team" in listNames(bob.second, "friend/friendList", "name"))
    }

    @Test
    fun scanOpensThePersonalPageOfANumericIdAndIgnoresOtherText() {
        signIn()
        val bob = user(BOB)
        startApp()
        openTools().findViewById<View>(R.id.tv_scan).performClick()
        val scan = TestHost.next(ScanQrActivity::class.java)
        val zxing = scan.findViewById<ZXingView>(R.id.zxingScan)
        // The user leaves the app and comes back to the scanner.
        InstrumentationRegistry.getInstrumentation().run {
            // Runs the scanner through pause, stop, restart, start and resume, as when the user
            // leaves and returns.
            callActivityOnPause(scan); callActivityOnStop(scan); callActivityOnRestart(scan); callActivityOnStart(scan); callActivityOnResume(scan)
        }
        // After the return, the camera must be open and scanning again.
        assertTrue(zxing.isCameraOpen && zxing.isSpotting)

        // A code that does not hold a numeric id starts nothing and leaves the scanner open.
        zxing.decodeQRCode(QRCodeEncoder.syncEncodeQRCode("hello", 300))
        assertFalse(scan.isFinishing)
        assertNull(shadowOf(TestHost.app).peekNextStartedActivity())
        // Bob's numeric id closes the scanner and opens his personal page.
        zxing.decodeQRCode(QRCodeEncoder.syncEncodeQRCode(bob.first.toString(), 300))
        assertTrue(scan.isFinishing)
        assertEquals(bob.first, started(SpacePersonalInfoActivity::class.java).getInt("id"))
    }

    @Test
    fun longPressOnAFriendStartsAVideoCallAndCallPushesLeaveHomeRunning() {
        signIn()
        val bob = user(BOB)
        befriend(bob)
        val rv = startApp()
        TestHost.waitFor("Bob") { name(BOB) in names(rv) }
        // A long press starts a video call, so type and callType are "1" in the extras.
        row(rv, name(BOB)).performLongClick()
        TestHost.idle()
        val extras = started(ChatSingleActivity::class.java)
        assertEquals(listOf("1", "1", name(BOB), bob.first.toString()),
            listOf("type", "callType", "nickname", "id").map { extras.getString(it) })
        // Constant.friendId holds the callee while the call is pending.
        assertEquals(bob.first, Constant.friendId)

        // A refusal push resets friendId to -1.
        push(Constant.VIDEO_REFUSE)
        assertEquals(-1, Constant.friendId)
        push(Constant.VIDEO_ACCEPT)
        // After the accept push, the call screen is started once 700 ms have passed on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        started(ChatSingleActivity::class.java)
    }
}
