/*
 * Robolectric end-to-end tests of the chat side of the app, run against the server that TestHost
 * drives. Most tests call startApp or friends first. These open the app as user A, with B
 * registered. B gets a Peer, a raw websocket client on B's own token, so the server's pushes to B
 * can be sent and inspected without a second app. The relayed list collects every message that the
 * app's socket service broadcasts. Waits go through TestHost.waitFor and the main-looper helpers,
 * and each test ends by checking what the server delivered to B or what screen the app opened.
 */
package com.velneren.chat

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivivex.login.UserManager
import com.mivivex.login.ui.LoginActivity
import com.velneren.chat.entity.ChatWordInfo
import com.velneren.chat.entity.FriendListInfo
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.chat.ChatGroupDetailsActivity
import com.velneren.chat.ui.chat.ChatSingleActivity
import com.velneren.chat.ui.chat.ChatWordActivity
import com.velneren.chat.ui.chat.GroupMemberAddActivity
import com.velneren.chat.ui.chat.NoticeActivity
import com.velneren.chat.ui.home.HomeMakeGroupActivity
import com.velneren.chat.ui.home.HomeViewModel
import com.velneren.chat.ui.space.SpaceRecommend2FriendActivity
import com.velneren.chat.view.voicerecordview.EaseChatRowVoicePlayer
import com.velneren.chat.view.voicerecordview.EaseVoiceRecorderView
import com.win.lib_net.net.RetrofitClient
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric supplies the Android framework, and the shadows used below (toasts, dialogs, media
 * player, power manager, started activities) inspect it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @Before fun setUp() = TestHost.start()
    /**
     * The peer is closed before the host stops, so its socket does not outlive the server. It
     * stays null in tests that never call friends.
     */
    @After fun tearDown() { peer?.close(); TestHost.stop() }

    private val A = "13800000001"
    private val B = "13800000002"
    /**
     * This is the display name the server gives B. It follows the same pattern as
     * HomeJobsTest.name, the prefix plus the last four digits of the phone.
     */
    private val nameB = "用户0002"
    /**
     * User ids of A and B, filled in by startApp from the login results.
     */
    private var a = 0
    private var b = 0
    /**
     * B's most recent token. Each login replaces it, because a later login makes the earlier token
     * invalid.
     */
    private lateinit var tokenB: String
    private var peer: Peer? = null
    private lateinit var main: MainAppActivity
    /**
     * Holds the "message" extra of every service callback broadcast. A copy-on-write list lets
     * waitFor predicates read it while the receiver adds to it.
     */
    private val relayed = CopyOnWriteArrayList<String>()

    /** B's own device: a plain websocket client on B's token that keeps what the server pushes to B. */
    class Peer(private val token: String) : WebSocketClient(URI(RetrofitClient.serverUrl("wss://203.0.113.11:9511?token=$token"))) {
        // Filled on the websocket library's reader thread and read from the test thread, so it is
        // a copy-on-write list.
        val got = CopyOnWriteArrayList<JsonObject>()
        override fun onOpen(h: ServerHandshake?) {}
        override fun onMessage(m: String) { got.add(JsonParser.parseString(m).asJsonObject) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception?) {}
        // Sends one JSON object built from the pairs with the token appended. mapOf keeps the last
        // value for a repeated key, so "token" always carries the peer's own token. For example,
        // say("action" to "private_chat", "friend_id" to 5) sends
        // {"action":"private_chat","friend_id":5,"token":…}.
        fun say(vararg kv: Pair<String, Any>) = send(Gson().toJson(mapOf(*kv, "token" to token)))
        // True once any stored push has the given type, code 200 and a data object that satisfies
        // match. With the default match, only type and code count. For example,
        // saw("readed_chatone") { it["id"].asInt == 12 } waits for the read receipt of message 12.
        fun saw(type: String, match: (JsonObject) -> Boolean = { true }) =
            got.any { it["type"].asString == type && it["code"].asInt == 200 && match(it["data"].asJsonObject) }
    }

    /** The app starts; A and B register; B logs in (its token kept for B's device), then A. */
    private fun startApp() {
        TestHost.launch(SplashActivity::class.java)
        main = TestHost.next(MainAppActivity::class.java)
        // Agrees to the first-start consent dialog that MainAppActivity shows.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_confirm).performClick()
        // Listens for the service callback action and keeps each relayed message, so tests can see
        // pushes that reached A's socket.
        ContextCompat.registerReceiver(TestHost.app, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { relayed.add(i.getStringExtra("message")!!) }
        }, IntentFilter("com.velneren.service_callback.content"), ContextCompat.RECEIVER_NOT_EXPORTED)
        TestHost.register(A)
        TestHost.register(B)
        // B logs in first so that A's login is the last one, and the app is then signed in as A.
        TestHost.login(B).let { b = it.user_id; tokenB = it.token!! }
        a = TestHost.login(A).user_id
    }

    /** A asks B in the app, B accepts in the app, A is back; B's device connects. */
    private fun friends() {
        startApp()
        val home = KoinContextHandler.get().get<HomeViewModel>()
        home.sendFriendRequest(b)
        toast("好友申请已发送")
        // Logs the app in as B. The next call then answers the request as B, and the new token
        // becomes B's valid one.
        tokenB = TestHost.login(B).token!!
        // Status 1 accepts the request sent by user a.
        home.handleFriendRequest(a, 1)
        toast("已同意")
        // Switches the app back to A. B's token from the earlier login stays valid because B has
        // not logged in again.
        TestHost.login(A)
        // connectBlocking returns false if the handshake fails, so the test stops here rather than
        // later on a missing push.
        peer = Peer(tokenB).apply { assertTrue(connectBlocking()) }
    }

    /** utilcode's ToastUtils writes the text into the toast's own view, where ShadowToast does not look. */
    private fun text(v: View?): String? = (v as? TextView)?.text?.toString()
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { text(g.getChildAt(it)) } }

    private fun lastToast() = text(ShadowToast.getLatestToast()?.view)

    /**
     * Rethrows waitFor's AssertionError with the latest toast text added, so a wrong message shows
     * up in the failure.
     */
    private fun toast(text: String) = try { TestHost.waitFor("toast $text") { lastToast() == text } }
        catch (e: AssertionError) { throw AssertionError("${e.message}; latest: ${lastToast()}") }

    /**
     * Advances the main looper's clock by ms and runs whatever becomes due, including delayed
     * posts such as the 60 s heartbeat.
     */
    private fun frame(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The home list's adapter data cast to FriendListInfo. In these tests, type 1 is a contact, 2
     * a group and 4 a pending friend request.
     */
    private fun tiles() = (main.findViewById<RecyclerView>(R.id.rv_friend_list).adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>)
        .data.map { it as FriendListInfo }

    /**
     * Lets a frame run first so the RecyclerView binds holders. The !! fails if the position is
     * off screen or out of range.
     */
    private fun row(rv: RecyclerView, pos: Int): View { frame(); return rv.findViewHolderForAdapterPosition(pos)!!.itemView }

    /** Taps the home tile of a contact (type 1) or group (type 2) and builds the chat it opens. */
    private fun openTile(name: String): ChatWordActivity {
        // Waits for the tile before looking up its index. Otherwise indexOfFirst could return -1
        // while the list is still loading.
        TestHost.waitFor("tile $name") { tiles().any { it.name == name && it.type in 1..2 } }
        row(main.findViewById(R.id.rv_friend_list), tiles().indexOfFirst { it.name == name && it.type in 1..2 }).performClick()
        return TestHost.next(ChatWordActivity::class.java)
    }

    /** The intent of the last activity the app started, checking its class. */
    private fun started(cls: String): Intent {
        var i: Intent
        // Drains the started-activity queue, skipping other classes, and returns the first intent
        // for cls. If the queue runs out, i is null and the dereference throws.
        do i = shadowOf(TestHost.app).nextStartedActivity while (i.component!!.className != cls)
        return i
    }

    /**
     * Pairs each message's content with its layout type. The assertions use 1 for A's own text, 3
     * for the other side's text, 2 for voice and 6 for a card.
     */
    private fun rows(chat: ChatWordActivity) = chat.chatWordList.map { it.content to it.layoutType }

    private fun send(chat: ChatWordActivity, text: String) {
        chat.findViewById<EditText>(R.id.et_word).setText(text)
        // The app reads and validates the text on click. Blank input only shows a toast, as the
        // paging test checks.
        chat.findViewById<Button>(R.id.btn_send).performClick()
    }

    private fun pull(chat: ChatWordActivity) {
        val swipe = chat.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // Reads the private listener field and calls onRefresh directly. Without a drag gesture
        // nothing else triggers it, and setting isRefreshing does not notify the listener.
        val f = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (f.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Makes a group through HomeMakeGroupActivity, choosing the given friends. */
    private fun makeGroup(name: String, vararg members: String) {
        val screen = TestHost.launch(HomeMakeGroupActivity::class.java)
        val rv = screen.findViewById<RecyclerView>(R.id.rv_member)
        TestHost.waitFor("friends") { (rv.adapter?.itemCount ?: 0) > 0 }
        val data = (rv.adapter as com.chad.library.adapter.base.BaseQuickAdapter<*, *>).data
        // Ticks the checkbox of every friend whose username is in members. With no members, no one
        // is ticked and the group holds only A.
        data.forEachIndexed { i, f -> if ((f as com.velneren.chat.entity.FriendInfo).username in members) row(rv, i).findViewById<View>(R.id.cb_select).performClick() }
        // The toolbar subtitle acts as the confirm action and opens the group-name dialog.
        screen.findViewById<View>(R.id.toolbar_subtitle).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_group_name).setText(name)
        dialog.findViewById<View>(R.id.card_sure).performClick()
        // Done once the screen closes and the new group's tile has reached the home list.
        TestHost.waitFor("group $name") { screen.isFinishing && tiles().any { it.name == name } }
    }

    /**
     * The idX of the group tile with that name. first throws if no such group tile exists yet.
     */
    private fun gid(name: String) = tiles().first { it.name == name && it.type == 2 }.idX

    @Test
    fun socketServiceConnectsWithTheTokenRelaysPushesSavesFriendRequestsAndKeepsTheLineAlive() {
        startApp()
        // B's other device asks A to be friends; the push reaches A's socket, opened with A's token.
        val server = RetrofitClient.serverUrl("https://chat-server.example/api/")
        OkHttpClient().newCall(Request.Builder().url("${server}friend/sendRequest?token=$tokenB")
            .post(FormBody.Builder().add("friend_id", "$a").add("type", "1").build()).build()).execute().close()
        // The request card is shown as a type 4 tile at the top of the list, with B's id.
        TestHost.waitFor("send_friend tile") { tiles().firstOrNull()?.let { it.type == 4 && it.idX == b } == true }
        assertTrue(relayed.any { it.contains("\"send_friend\"") })
        // The request is also stored locally, as exactly one type 4 row named after B.
        assertEquals(nameB, LitePal.where("type = ?", "4").find(FriendListInfo::class.java).single().name)
        // A accepts on the home tile.
        row(main.findViewById(R.id.rv_friend_list), 0).findViewById<View>(R.id.img_agree).performClick()
        TestHost.waitFor("friend tile") { tiles().any { it.type == 1 && it.idX == b } }
        // Heartbeat each 60 s; the server answers it.
        frame(60_000)
        TestHost.waitFor("heartbeat answer") { relayed.any { it.contains("\"heartbeat\"") } }
        // A dropped line is opened again at the next heartbeat.
        val client = TestHost.app.jWebSClientService!!.client
        // Closes the live connection. The same client object must report open again after the next
        // heartbeat.
        client.closeBlocking()
        frame(60_000)
        TestHost.waitFor("reconnect") { client.isOpen }
    }

    @Test
    fun socketServiceNotificationOpensTheAppAfterAStickyRestartAndTheWakeLockEndsWithTheService() {
        startApp()
        val service = TestHost.app.jWebSClientService!!
        // The device restarts the sticky service with no intent.
        service.onStartCommand(null, 0, 2)
        val notification = shadowOf(service).lastForegroundNotification
        assertNotNull(notification.smallIcon)
        // Tapping the foreground notification opens MainAppActivity.
        assertEquals(MainAppActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        service.onDestroy()
        // Destroying the service releases the wake lock it took while starting.
        assertFalse(lock.isHeld)
    }

    @Test
    fun incomingCallScreenShowsTheInvitationWhenTheServerIsUnreachable() {
        startApp()
        // Gives the default ringtone a 1000 ms duration, so the shadow media player can play it
        // when the call screen rings.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app, android.media.RingtoneManager.getDefaultUri(
            android.media.RingtoneManager.TYPE_RINGTONE)), ShadowMediaPlayer.MediaInfo(1000, 0))
        // With the server stopped, the call screen can rely only on the data in the notification.
        TestHost.server.stop()
        // A type 4 invitation from B for room 9. room_desc carries the room type and call type as
        // an escaped JSON string inside the extra.
        val extra = """{"type":4,"id":$b,"room_id":9,"room_desc":"{\\\"roomType\\\":\\\"single\\\",\\\"callType\\\":\\\"1\\\"}"}"""
        TestHost.launch(NoticeActivity::class.java, Intent(TestHost.app, NoticeActivity::class.java).putExtra("body", """{"extra":$extra}"""))
        val call = TestHost.next(ChatSingleActivity::class.java)
        // The invitation hint must appear even though no request to the server can succeed.
        TestHost.waitFor("the invitation") { call.findViewById<View>(R.id.cons_chat_hint).visibility == View.VISIBLE }
        call.findViewById<View>(R.id.fl_reject).performClick()
        TestHost.waitFor("the call declined") { call.isFinishing }
    }

    @Test
    fun heartbeatCode500FromALoginElsewhereLogsOutAndOpensTheLoginScreen() {
        startApp()
        // A logs in on another device; this device's token is no longer valid.
        val server = RetrofitClient.serverUrl("https://chat-server.example/api/")
        // A logs in again through the API with the same credentials. The token the app holds is no
        // longer valid after this.
        OkHttpClient().newCall(Request.Builder().url("${server}login/index")
            .post(FormBody.Builder().add("phone", A).add("password", "pass1234").add("type", "1").add("code", "").build()).build()).execute().close()
        // The next heartbeat gets the code 500 answer, and the app logs out.
        frame(60_000)
        TestHost.waitFor("logout") { UserManager.getLoginInfo() == null }
        val login = TestHost.next(LoginActivity::class.java)
        // The login screen is started with FLAG_ACTIVITY_NEW_TASK, as a start from outside an
        // activity requires.
        assertTrue(login.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(shadowOf(TestHost.app).shownToasts.any { text(it.view) == "该账号已在其他设备登录" })
    }

    @Test
    fun pushTypesTheServiceHandlesRaiseOrClearTheChatNotification() {
        startApp()
        val client = TestHost.app.jWebSClientService!!.client
        val manager = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java))
        // Counts only notifications on the chat channel, so other posted notifications are not
        // counted.
        val chatNotifications = { manager.allNotifications.count { it.channelId == "channel_id" } }
        // Calls onMessage directly on the client, feeding one push at a time without the server.
        client.onMessage("""{"type":"admin_notice","code":200,"msg":"公告","data":{"content":"c"}}""")
        assertEquals(0, chatNotifications())
        client.onMessage("""{"type":"admin_replay","code":200,"msg":"投诉回复","data":{"reply":"r"}}""")
        // admin_replay raises exactly one chat notification, while admin_notice raised none.
        assertEquals(1, chatNotifications())
        client.onMessage("""{"type":"close_video","code":200,"msg":"","data":{}}""")
        assertEquals(0, chatNotifications())
        // Type "0" makes the app open the login screen.
        client.onMessage("""{"type":"0","code":200,"msg":"","data":{}}""")
        TestHost.next(LoginActivity::class.java)
    }

    @Test
    fun singleChatFromHomeTileShowsHistoryEchoAndRepliesWithReadReceipts() {
        friends()
        val other = peer!!
        // B writes before A opens the chat, so the message must come from history rather than a
        // live push.
        other.say("action" to "private_chat", "friend_id" to a, "type" to "1", "content" to "earlier", "room_type" to 1)
        TestHost.waitFor("B's echo") { other.saw("private_chat") }
        val chat = openTile(nameB)
        // The history holds exactly one row, B's text, shown on the other side (3).
        TestHost.waitFor("history") { rows(chat) == listOf("earlier" to 3) }
        // Opening the chat marks the history read, and the server tells B with readed_chat.
        TestHost.waitFor("all read") { other.saw("readed_chat") }
        // A's text reaches B and comes back to A.
        send(chat, "hello")
        TestHost.waitFor("echo") { rows(chat).last() == ("hello" to 1) }
        assertTrue(other.saw("private_chat") { it["content"].asString == "hello" && it["user_id"].asInt == a })
        // After a successful send the input box is cleared.
        assertEquals("", chat.findViewById<EditText>(R.id.et_word).text.toString())
        // B's reply appears and is marked read.
        other.say("action" to "private_chat", "friend_id" to a, "type" to "1", "content" to "hi back", "room_type" to 1)
        TestHost.waitFor("reply") { rows(chat).last() == ("hi back" to 3) }
        val id = chat.chatWordList.last().chat_id
        // A live reply is marked read by itself. The receipt carries the chat_id of the last row.
        TestHost.waitFor("read receipt") { other.saw("readed_chatone") { it["id"].asInt == id } }
    }

    @Test
    fun emptyTextSendsNothingPullDownPagesToTheEndAndCallButtonsSendTheirCallType() {
        friends()
        val other = peer!!
        // Twenty messages m0 to m19 from B. Each one echoes back to B, which the next line counts.
        repeat(20) { other.say("action" to "private_chat", "friend_id" to a, "type" to "1", "content" to "m$it", "room_type" to 1) }
        TestHost.waitFor("B's echoes") { other.got.count { it["type"].asString == "private_chat" } == 20 }
        val chat = openTile(nameB)
        // The first page holds the newest 15: 20 − 15 = 5, so it starts at m5.
        TestHost.waitFor("page 1") { chat.chatWordList.size == 15 }
        assertEquals("m5", chat.chatWordList.first().content)
        // Both empty and whitespace-only text are refused with the same toast.
        for (text in listOf("", "   ")) {
            ShadowToast.reset()
            send(chat, text)
            TestHost.idle()
            assertEquals("请先填写内容.", lastToast())
        }
        // The second pull loads the 5 older messages. The list then runs m0 to m19 in order.
        pull(chat)
        TestHost.waitFor("page 2") { chat.chatWordList.size == 20 }
        assertEquals((0 until 20).map { "m$it" }, chat.chatWordList.map { it.content })
        // A third pull finds nothing older and only shows the end-of-history toast.
        pull(chat)
        toast("没有更多的消息了")
        assertEquals(20, chat.chatWordList.size)
        // A pull while the server is unreachable ends the spinner and leaves the page for the next pull.
        frame(600)
        TestHost.server.stop()
        val swipe = chat.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        val page = chat.page
        // Since pull bypasses the gesture, the spinner is turned on by hand so the test can see
        // the failed load turn it off.
        swipe.isRefreshing = true
        pull(chat)
        TestHost.waitFor("the failed page") { !swipe.isRefreshing }
        // A failed load leaves the page counter unchanged, so the next pull asks for the same page
        // again.
        assertEquals(page, chat.page)
        // None of A's attempts above reached B: the blank texts were refused and the failed pull
        // sent nothing.
        assertFalse(other.got.any { it["type"].asString == "private_chat" && it["data"].asJsonObject["user_id"].asInt == a })
        // Voice call sends callType 2, video call 1 (the call engine's meaning).
        for ((button, callType) in listOf(R.id.tv_audio_chat to "2", R.id.tv_video_chat to "1")) {
            chat.findViewById<View>(R.id.img_make_video).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
            assertEquals(callType, started("com.velneren.chat.ui.chat.ChatSingleActivity").getStringExtra("callType"))
        }
    }

    @Test
    fun groupChatReachesEveryMemberAndOnlyTheOpenGroupIsShownAndMarkedRead() {
        friends()
        val other = peer!!
        makeGroup("G1", nameB)
        makeGroup("G2", nameB)
        // B writes in G2 before A opens G1. That message must not appear in G1 and must not be
        // marked read there.
        other.say("action" to "group_chat", "gid" to gid("G2"), "type" to "1", "content" to "in g2", "room_type" to 1)
        val chat = openTile("G1")
        // Opening G1 marks its history read, which arrives at A's side as a relayed readed_chat.
        TestHost.waitFor("all read") { relayed.any { it.contains("\"readed_chat\"") } }
        send(chat, "hello all")
        TestHost.waitFor("echo") { rows(chat).lastOrNull() == ("hello all" to 1) }
        assertTrue(other.saw("group_chat") { it["content"].asString == "hello all" && it["gid"].asInt == gid("G1") })
        // B writes in G2 and then in G1: only the G1 message is shown and marked read.
        other.say("action" to "group_chat", "gid" to gid("G2"), "type" to "1", "content" to "elsewhere", "room_type" to 1)
        other.say("action" to "group_chat", "gid" to gid("G1"), "type" to "1", "content" to "here", "room_type" to 1)
        TestHost.waitFor("reply") { rows(chat).last() == ("here" to 3) }
        val here = chat.chatWordList.last().chat_id
        TestHost.waitFor("read receipt") { other.saw("readed_chatone") { it["id"].asInt == here } }
        // Exactly one single-message receipt went out, for "here". The live G2 message "elsewhere"
        // got none.
        assertEquals(1, other.got.count { it["type"].asString == "readed_chatone" })
        assertEquals(listOf("hello all", "here"), chat.chatWordList.map { it.content })
        // After paging back in G1, the G2 tile opens G2 from its first page in the same screen.
        pull(chat)
        toast("没有更多的消息了")
        row(main.findViewById(R.id.rv_friend_list), tiles().indexOfFirst { it.name == "G2" }).performClick()
        // Robolectric does not deliver the tile's start intent to the open chat, so the test hands
        // it to onNewIntent. The same chat screen then switches to G2.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(chat, started(ChatWordActivity::class.java.name))
        // G2 is reloaded from its first page: the earlier message and the one sent while G1 was
        // open.
        TestHost.waitFor("G2 history") { chat.chatWordList.map { it.content } == listOf("in g2", "elsewhere") }
    }

    @Test
    fun voiceMessageIsRecordedUploadedSentAndPlayed() {
        friends()
        val chat = openTile(nameB)
        // Switches the input area to voice mode, which shows the hold-to-talk view.
        chat.findViewById<View>(R.id.img_make_voice).performClick()
        val talk = chat.findViewById<TextView>(R.id.tv_voice)
        // Pressing the talk view starts a recording into the recorder's voiceFile.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The microphone: Robolectric's recorder writes nothing, so the test speaks into the file.
        val recorder = chat.findViewById<EaseVoiceRecorderView>(R.id.voice_recorder)
        val file = EaseVoiceRecorderView::class.java.getDeclaredField("voiceFile").apply { isAccessible = true }.get(recorder) as File
        // An AMR header followed by 320 zero bytes, so the uploaded file has content and the .amr
        // format.
        file.writeBytes("#!AMR\n".toByteArray() + ByteArray(320))
        // Two seconds pass between press and release, so the recording has a length.
        frame(2_000)
        // Releasing ends the recording. The file is then uploaded and sent as a voice message.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0))
        TestHost.waitFor("voice echo") { chat.chatWordList.lastOrNull()?.layoutType == 2 }
        val path = chat.chatWordList.last().content
        // The row's content is the uploaded file's path. B must receive that same path with
        // message type 2.
        assertTrue(path, path.endsWith(".amr"))
        TestHost.waitFor("B gets it") { peer!!.saw("private_chat") { it["type"].asInt == 2 && it["content"].asString == path } }
        // Tap to play: the shadow player stands in for the speaker.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
        row(chat.findViewById(R.id.rv_chat_word), chat.chatWordList.size - 1).findViewById<View>(R.id.img_audio_play).performClick()
        TestHost.waitFor("playing") { EaseChatRowVoicePlayer.getInstance(chat).isPlaying }
    }

    @Test
    fun cardSentFromRecommendArrivesAsACardRowThatOpensTheUsersPage() {
        friends()
        // Opens the share screen for A's own page (id a). Its list shows A's friends, here only B.
        val share = TestHost.launch(SpaceRecommend2FriendActivity::class.java, Intent(TestHost.app, SpaceRecommend2FriendActivity::class.java).putExtra("id", a))
        val rv = share.findViewById<RecyclerView>(R.id.rv_space_recommend2friend)
        TestHost.waitFor("friends") { (rv.adapter?.itemCount ?: 0) == 1 }
        // Tapping a friend sends the card to that friend and opens the chat with them.
        row(rv, 0).performClick()
        val chat = TestHost.next(ChatWordActivity::class.java)
        TestHost.waitFor("card row") { chat.chatWordList.lastOrNull()?.layoutType == 6 }
        // The card is sent as message type 3, with card_id set to the shared user id.
        assertTrue(peer!!.saw("private_chat") { it["type"].asInt == 3 && it["card_id"].asInt == a })
        row(chat.findViewById(R.id.rv_chat_word), chat.chatWordList.size - 1).findViewById<View>(R.id.cons_card_root).performClick()
        val page = started("com.velneren.chat.ui.space.SpacePersonalInfoActivity")
        assertEquals(a, page.getIntExtra("id", 0))
        // The chat keeps its own intent, which a device rebuilds it from when it is turned.
        assertEquals(ChatWordActivity::class.java.name, chat.intent.component!!.className)
    }

    @Test
    fun groupDetailsAddsAMemberAndExitingLeavesTheHomeList() {
        friends()
        makeGroup("G")
        val chat = openTile("G")
        chat.findViewById<View>(R.id.img_right).performClick()
        val details = TestHost.next(ChatGroupDetailsActivity::class.java)
        val title = details.findViewById<TextView>(R.id.toolbar_title)
        // The new group holds only A, since makeGroup was given no members.
        TestHost.waitFor("members") { title.text == "群成员(1) 人" }
        val grid = details.findViewById<RecyclerView>(R.id.rv_member)
        // Position 1, after A's entry, is the add-member entry of the grid.
        row(grid, 1).performClick()
        val add = TestHost.next(GroupMemberAddActivity::class.java)
        val rv = add.findViewById<RecyclerView>(R.id.rv_member)
        // Only friends outside the group are listed, here just B.
        TestHost.waitFor("friends not in the group") { (rv.adapter?.itemCount ?: 0) == 1 }
        row(rv, 0).findViewById<View>(R.id.cb_select).performClick()
        add.findViewById<View>(R.id.toolbar_subtitle).performClick()
        toast("添加成功")
        // The add screen closes, and the details title now counts two members.
        TestHost.waitFor("two members") { add.isFinishing && title.text == "群成员(2) 人" }
        details.findViewById<View>(R.id.btn_exit_group).performClick()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Leaving the group closes both the details and the chat screen and removes the group's
        // tile.
        TestHost.waitFor("left") { details.isFinishing && chat.isFinishing && tiles().none { it.name == "G" } }
    }

    @Test
    fun notificationClickRouterOpensTheScreenOfEachPushType() {
        // Push types 1 and 3 both open the message screen, 4 the call screen and 5 the new-friend
        // screen.
        val routes = listOf(1 to "ui.mine.MineMessageActivity", 3 to "ui.mine.MineMessageActivity",
            4 to "ui.chat.ChatSingleActivity", 5 to "ui.home.NewFriendActivity")
        for ((type, screen) in routes) {
            val extra = """{"type":$type,"id":7,"room_id":9,"room_desc":"{\\\"roomType\\\":\\\"single\\\",\\\"callType\\\":\\\"2\\\"}"}"""
            val notice = TestHost.launch(NoticeActivity::class.java, Intent(TestHost.app, NoticeActivity::class.java).putExtra("body", """{"extra":$extra}"""))
            // NoticeActivity only routes. It finishes right after starting the target.
            assertTrue(notice.isFinishing)
            val opened = shadowOf(TestHost.app).nextStartedActivity
            assertEquals("com.velneren.chat.$screen", opened.component!!.className)
            // For a call, type and callType come from room_desc, room_id is passed as an int, and
            // the sender id is passed as a string.
            if (type == 4) assertEquals(listOf("2", "2", 9, "7"), listOf(opened.getStringExtra("type"),
                opened.getStringExtra("callType"), opened.getIntExtra("room_id", 0), opened.getStringExtra("id")))
        }
    }
}
