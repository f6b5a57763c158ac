package com.velneren.chat

import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowManager
import androidx.test.platform.app.InstrumentationRegistry
import com.aldavia.HbsCallSepClient
import com.aldavia.MixCallSdk
import com.aldavia.RtmpPlayerSdk
import com.mivivex.chat.Constant
import com.mivivex.chat.client.KDCallConnection
import com.mivivex.chat.client.KDClient
import com.mivivex.chat.client.KDConferenceConnection
import com.mivivex.chat.client.KDSepClientManager
import com.mivivex.chat.view.CallFloatWindow
import com.mivivex.chat.view.KDVideoTextureView
import com.velneren.chat.ui.MainAppActivity
import com.velneren.chat.ui.SplashActivity
import com.velneren.chat.ui.chat.ChatGroupActivity
import com.velneren.chat.ui.chat.ChatSingleActivity
import com.velneren.chat.ui.chat.ChatRepository
import com.win.lib_net.model.NetResult
import com.win.lib_net.net.RetrofitClient
import kotlinx.coroutines.runBlocking
import org.koin.core.context.KoinContextHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.lang.reflect.Proxy
import java.net.URLEncoder
import java.time.Duration
import java.util.Collections

/**
 * The call jobs. The call service's licence check (HbsCallSepClient.Start) is refused by the stub
 * server, so each test starts behind it: it does what Start does next on a passed check.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val online = mutableListOf<HbsCallSepClient>()
    private val appEvents = Collections.synchronizedList(ArrayList<String>())

    @Before fun setUp() {
        TestHost.start()
        // The device's ringtone, which the host provides.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(TestHost.app,
            android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)), org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0))
        newProcess()
        record(app(), appEvents)
        // The host's part: a call screen's TextureViews get their surfaces once the screen is up (on a device, at its first
        // GPU draw, before the call service answers).
        TestHost.app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityPostCreated(a: android.app.Activity, b: android.os.Bundle?) {
                if (a is ChatSingleActivity) listOf(R.id.texture_local, R.id.texture_remote).forEach { surface(a.findViewById(it)) }
                if (a is ChatGroupActivity) surface(a.findViewById<android.view.ViewGroup>(R.id.video_root_view).getChildAt(0) as android.view.TextureView)
            }
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivityStarted(a: android.app.Activity) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivityStopped(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }

    @After fun tearDown() {
        settle(300) // an invitation waiting on the main looper holds the call service's one worker
        online.forEach { sdk(it).Stop(); field<java.util.Timer?>(it, "bytes_timer_")?.cancel() }
        TestHost.stop()
    }

    /** A remote user's call client in this process, its events recorded. */
    inner class Peer(val id: String) {
        val client = HbsCallSepClient(TestHost.app)
        val events = Collections.synchronizedList(ArrayList<String>())
        init {
            peers += this
            client.SetListener_(null)
            record(client, events)
            client.Start("", id, RetrofitClient.serverUrl("http://vedio.example/api/project/check"), true)
            TestHost.waitFor("the peer's refused check") { events.contains("OnAuthCheck -113 CheckServerFailed") }
            behindCheck(client)
        }
        fun has(e: String) = synchronized(events) { events.contains(e) }
        fun room(callType: String, roomType: String = "single", invite: String) {
            client.CreateRoom(URLEncoder.encode("{\"roomType\":\"$roomType\",\"callType\":\"$callType\"}", "utf-8"), 640, 480, 200, 15, 44100, 2)
            wait("the peer's room") { synchronized(events) { events.any { it.startsWith("OnJoinRoomResult 0 ") } } }
            client.InvitePeer(invite)
        }
        fun publish() = client.StartPublish(true, 0, Surface(SurfaceTexture(0)), 640, 480, 15, 200, 44100, 2)
    }

    private fun app() = KDSepClientManager.instance.hbsCallSepClient()
    private fun sdk(c: HbsCallSepClient) = field<MixCallSdk>(c, "call_sdk_")
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(o: Any, name: String): T = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o) as T
    private fun players(c: HbsCallSepClient) = field<Map<String, RtmpPlayerSdk>>(c, "peer_player_map_")

    /** What Start does after a passed check: the session starts with the check's reply, and the report timer. */
    private fun behindCheck(c: HbsCallSepClient) {
        sdk(c).Start("session")
        HbsCallSepClient::class.java.getDeclaredMethod("CreateTimerToUpdateInfo").apply { isAccessible = true }.invoke(c)
        online += c
    }

    /** Records each callback the client gives its listener, then hands it on. */
    private fun record(c: HbsCallSepClient, into: MutableList<String>) {
        val f = HbsCallSepClient::class.java.getDeclaredField("listener_").apply { isAccessible = true }
        val inner = f.get(c)
        f.set(c, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HbsCallSepClient.MixCallClientListener::class.java)) { _, m, a ->
            into += (listOf(m.name) + (a ?: arrayOf()).map { if (it is List<*>) it.map { p -> (p as HbsCallSepClient.Peer).peer_id } else it }).joinToString(" ")
            if (inner != null) m.invoke(inner, *(a ?: arrayOf())) else if (m.returnType == Boolean::class.javaPrimitiveType) true else null
        })
    }

    /** Each test is a new app process: the call singletons start anew. */
    private fun newProcess() {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        fun put(cls: Class<*>, name: String, value: Any?) {
            val f = cls.getDeclaredField(name)
            @Suppress("DEPRECATION") unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value)
        }
        val clientManager = Class.forName("com.mivivex.chat.kt.ClientManagerKt")
        put(clientManager, "hbsCallSepClient", app())
        put(KDCallConnection::class.java, "instance\$delegate", lazy { KDCallConnection() })
        put(KDConferenceConnection::class.java, "instance\$delegate", lazy { KDConferenceConnection() })
        put(KDClient::class.java, "instance\$delegate", lazy { KDClient() })
        put(clientManager, "callConnection", KDCallConnection.instance)
        put(clientManager, "conferenceConnection", KDConferenceConnection.instance)
        put(CallFloatWindow::class.java, "instance", null)
        Constant.MAX_CONNECT = 3
        Constant.CALL_TYPE = "1"
        Constant.ROOM_DESC = Constant.ROOM_DESC_CONST
    }

    private lateinit var main: MainAppActivity

    /** Registers a friend and then the user, logs in as the user and starts the app up to the refused check; returns (me, friend). */
    private fun startApp(n: String): Pair<String, String> {
        TestHost.register("1390000$n")
        val friend = TestHost.login("1390000$n").user_id.toString()
        TestHost.register("1380000$n")
        val me = TestHost.login("1380000$n").user_id.toString()
        TestHost.launch(SplashActivity::class.java)
        main = TestHost.next(MainAppActivity::class.java)
        TestHost.waitFor("the refused check") { appEvents.contains("OnAuthCheck -113 CheckServerFailed") }
        return me to friend
    }

    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { TestHost.idle(); TestHost.services(); Thread.sleep(20) }
    }

    /** The host's part: a TextureView's surface becomes available (on a device this needs a GPU). */
    private fun surface(view: android.view.TextureView) = view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 640)

    private fun call(friend: String, callType: String = "1") = TestHost.launch(ChatSingleActivity::class.java, Intent()
        .putExtra("type", "1").putExtra("callType", callType).putExtra("nickname", "b").putExtra("avatar", "").putExtra("id", friend))

    private fun answerScreen(peer: Peer): ChatSingleActivity {
        wait("the invitation taken") { synchronized(peer.events) { peer.events.any { it.startsWith("OnInviteResult 0 ") } } }
        return TestHost.next(ChatSingleActivity::class.java)
    }

    private val peers = mutableListOf<Peer>()
    private fun wait(what: String, seconds: Int = 10, done: () -> Boolean) = try {
        TestHost.waitFor(what, seconds, done)
    } catch (e: AssertionError) {
        throw AssertionError("$what; app: $appEvents; peers: ${peers.map { it.events }}; broadcasts: " +
            shadowOf(TestHost.app).broadcastIntents.map { it.getStringExtra("message") }, e)
    }

    /** The invited peer joins the room, sees [me]'s video and publishes its own; returns the room. */
    private fun joinAndPublish(peer: Peer, me: String): Int {
        wait("the invitation") { synchronized(peer.events) { peer.events.any { it.startsWith("OnBeingInvited ") } } }
        val room = synchronized(peer.events) { peer.events.first { it.startsWith("OnBeingInvited ") } }.split(" ")[1].toInt()
        peer.client.JoinRoom(room)
        wait("the inviter's video") { peerUrl(peer.client, me) != null }
        peer.publish()
        return room
    }

    private fun peerUrl(c: HbsCallSepClient, peer: String): String? =
        field<Map<String, Any>>(c, "peer_info_map_")[peer]?.let { field<String?>(it, "peer_url") }
    private fun peerPublishing(c: HbsCallSepClient, peer: String): Boolean? =
        field<Map<String, Any>>(c, "peer_info_map_")[peer]?.let { field<Boolean>(it, "is_publishing") }

    private fun shown(v: View) = v.visibility == View.VISIBLE

    @Test
    fun loginIsRefusedByTheCheckAndReconnectStopsAtTheLimit() {
        startApp("0001")
        settle(500)
        assertFalse(appEvents.any { it.startsWith("OnServerConnect") })
        behindCheck(app())
        wait("connected") { appEvents.contains("OnServerConnect 0") }
        assertEquals(3, Constant.MAX_CONNECT)
        val refused = appEvents.count { it == "OnAuthCheck -113 CheckServerFailed" }
        // Four drops: three logins follow, 2 s apart, each refused by the check again; no fourth.
        repeat(4) { sdk(app()).OnServerConnect(0, 1, 0) }
        wait("three new logins", 15) { appEvents.count { it == "OnAuthCheck -113 CheckServerFailed" } == refused + 3 }
        settle(3000)
        assertEquals(refused + 3, appEvents.count { it == "OnAuthCheck -113 CheckServerFailed" })
    }

    @Test
    fun callerReachesThePeerInCallWithSpeakerBitrateVoiceReportFloatWindowAndHangUp() {
        val (me, friend) = startApp("0002")
        behindCheck(app())
        val peer = Peer(friend)
        val screen = call(friend)
        wait("the invitation") { synchronized(peer.events) { peer.events.any { it.startsWith("OnBeingInvited ") } } }
        assertTrue(appEvents.any { it.startsWith("OnCreateRoomResult ") })
        assertTrue(appEvents.any { it.startsWith("OnJoinRoomResult 0 ") })
        val room = synchronized(peer.events) { peer.events.first { it.startsWith("OnBeingInvited ") } }.split(" ")[1].toInt()
        // The callee joins, sees the caller's video and publishes its own.
        peer.client.JoinRoom(room)
        wait("the caller's video") { peerUrl(peer.client, me) != null }
        peer.publish()
        wait("the in-call screen") { shown(screen.findViewById(R.id.cons_calling_action)) }
        assertTrue(players(app()).containsKey(friend))
        // Speaker: on once answered, then toggled.
        val audio = TestHost.app.getSystemService(AudioManager::class.java)
        assertTrue(audio.isSpeakerphoneOn)
        screen.findViewById<View>(R.id.img_speaker).performClick()
        assertFalse(audio.isSpeakerphoneOn)
        // Bitrate: the player's slow and normal events (the stand-in player never sends them).
        val player = players(app())[friend]!!
        player.OnRtmpEventInfo(1, 0, 0)
        player.OnRtmpEventInfo(1, 0, 0)
        player.OnRtmpEventInfo(2, 0, 0)
        wait("the bitrates") { peer.has("OnFromPeerSetVideo $me false 192") && peer.has("OnFromPeerSetVideo $me false 176") && peer.has("OnFromPeerSetVideo $me false 200") }
        // The usage report every 10 s counts the play time.
        wait("the usage report", 15) { field<Long>(app(), "last_play_timestamp_") > 0 }
        // Switch to voice.
        screen.findViewById<View>(R.id.img_switch_voice).performClick()
        assertTrue(shown(screen.findViewById(R.id.cons_chat_voice)))
        wait("the switch") { peer.has("OnFromPeerSetVideo $me true 5200") }
        // Float window: shrink, drag, tap back.
        ShadowSettings.setCanDrawOverlays(true)
        screen.findViewById<View>(R.id.img_scale).performClick()
        assertTrue(players(app()).isEmpty())
        val float = field<View>(CallFloatWindow.getInstance(TestHost.app), "floatView")
        surface(field<KDVideoTextureView>(CallFloatWindow.getInstance(TestHost.app), "textureView"))
        assertTrue(players(app()).containsKey(friend))
        val params = float.layoutParams as WindowManager.LayoutParams
        float.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 500f, 0))
        float.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400f, 700f, 0))
        assertEquals(200, params.y)
        float.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 400f, 700f, 0))
        float.performClick()
        val back = shadowOf(TestHost.app).nextStartedActivity
        assertEquals(ChatSingleActivity::class.java.name, back.component?.className)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen, back)
        surface(screen.findViewById(R.id.texture_remote))
        assertTrue(players(app()).containsKey(friend))
        // Hang up: the room is deleted.
        screen.findViewById<View>(R.id.btn_calling_hangup).performClick()
        wait("the room closed") { peer.has("OnRoomClose $room") && screen.isFinishing }
    }

    @Test
    fun calleeRingsAnswersAVoiceCallWithPublishAndPlayAndEndsWhenThePeerHangsUp() {
        val (me, friend) = startApp("0003")
        behindCheck(app())
        val peer = Peer(friend)
        peer.room("2", invite = me)
        val screen = answerScreen(peer)
        val extras = screen.intent.extras!!
        assertEquals(listOf("2", "2", friend), listOf(extras.getString("type"), extras.getString("callType"), extras.getString("id")))
        wait("ringing in the room") { peer.has("OnRoomPeerJoinInfo false $me") }
        peer.publish()
        screen.findViewById<View>(R.id.fl_receive).performClick()
        wait("the answer") { peer.has("OnRoomPeerPublish false $me") && players(app()).containsKey(friend) }
        peer.client.DeleteRoom()
        wait("the end") { screen.isFinishing }
    }

    @Test
    fun aClosedMainScreenOpensNoCallScreenForALaterInvitation() {
        val (me, friend) = startApp("0012")
        behindCheck(app())
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main)
        val peer = Peer(friend)
        peer.room("2", invite = me)
        wait("the invitation taken") { synchronized(peer.events) { peer.events.any { it.startsWith("OnInviteResult 0 ") } } }
        settle(500)
        assertFalse(generateSequence { shadowOf(TestHost.app).nextStartedActivity }.any { it.component?.className == ChatSingleActivity::class.java.name })
    }

    @Test
    fun calleeRejectsAndAGroupInvitationOpensTheGroupCall() {
        val (me, friend) = startApp("0004")
        behindCheck(app())
        val peer = Peer(friend)
        peer.room("1", invite = me)
        val screen = answerScreen(peer)
        wait("ringing in the room") { peer.has("OnRoomPeerJoinInfo false $me") }
        screen.findViewById<View>(R.id.fl_reject).performClick()
        wait("the reject") { peer.has("OnRoomPeerJoinInfo true $me") && screen.isFinishing }
        peer.client.DeleteRoom()
        settle(200)
        peer.events.clear()
        peer.room("1", "group", me)
        peer.publish()
        wait("the group invitation taken") { synchronized(peer.events) { peer.events.any { it.startsWith("OnInviteResult 0 ") } } }
        wait("the inviter's stream") { field<Any?>(peer.client, "publish_") != null }
        val group = TestHost.next(ChatGroupActivity::class.java)
        assertEquals(2, group.intent.getIntExtra("type", 0))
        wait("the member joined") { peer.has("OnRoomPeerJoinInfo false $me") }
        // The inviter, listed as publishing, gets one view beside the user's own.
        wait("the inviter's view") { group.findViewById<android.view.ViewGroup>(R.id.video_root_view).childCount == 2 }
        assertEquals(listOf(me, friend), group.streamList)
    }

    @Test
    fun unansweredCallToAnOfflineFriendIsRefusedAndEndsAfter60s() {
        val (_, friend) = startApp("0005")
        behindCheck(app())
        wait("the chat socket") { TestHost.app.jWebSClientService?.client?.isOpen == true }
        val screen = call(friend)
        // The refused invitation reaches MainAppActivity, which then sends call_check over the chat socket.
        wait("the refused invitation") { appEvents.any { it.startsWith("OnInviteResult -112 peer offline ") && it.endsWith(" $friend") } }
        wait("call_check's row") {
            val history = runBlocking { KoinContextHandler.get().get<ChatRepository>().queryChatRecord(
                mapOf("friend_id" to friend.toInt(), "room_type" to 1, "page" to 1, "limit" to 15)) }
            (history as NetResult.Success).data.any { it.content == "视频通话未接通" }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        wait("the end") { screen.isFinishing }
    }

    @Test
    fun groupCallAddsAndRemovesMemberViewsAndDeletesTheRoom() {
        val (me, friend) = startApp("0006")
        behindCheck(app())
        val peer = Peer(friend)
        val controller = org.robolectric.Robolectric.buildActivity(ChatGroupActivity::class.java,
            Intent().putExtra("type", 1).putExtra("member", arrayListOf(friend))).setup()
        val root = controller.get().findViewById<android.view.ViewGroup>(R.id.video_root_view)
        val room = joinAndPublish(peer, me)
        wait("the member's view") { root.childCount == 2 }
        surface(root.getChildAt(1) as android.view.TextureView)
        wait("the member played") { players(app()).containsKey(friend) }
        peer.client.StopPublish()
        wait("the view removed") { root.childCount == 1 }
        controller.pause().stop().destroy()
        wait("the room deleted") { peer.has("OnRoomClose $room") }
    }

    @Test
    fun aCallSwitchedToVoiceStaysVoiceWhenTheNetworkTurnsSlowAndNormalAgain() {
        val (me, friend) = startApp("0007")
        behindCheck(app())
        val peer = Peer(friend)
        val screen = call(friend)
        joinAndPublish(peer, me)
        wait("the in-call screen") { shown(screen.findViewById(R.id.cons_calling_action)) && players(app()).containsKey(friend) }
        screen.findViewById<View>(R.id.img_switch_voice).performClick()
        wait("the switch") { peer.has("OnFromPeerSetVideo $me true 5200") }
        val player = players(app())[friend]!!
        player.OnRtmpEventInfo(1, 0, 0)
        player.OnRtmpEventInfo(2, 0, 0)
        settle(500)
        assertFalse(synchronized(peer.events) { peer.events.any { it.startsWith("OnFromPeerSetVideo $me false ") } })
    }

    @Test
    fun aGroupInvitationWithAPlainDescriptionListsThePeerAsNotPublishingAndAPublishStoppedEarlyNeverStarts() {
        val (me, friend) = startApp("0008")
        behindCheck(app())
        val peer = Peer(friend)
        // A client that sends its room description as it is, a percent sign in it.
        peer.client.CreateRoom("{\"roomType\":\"group\",\"callType\":\"1\",\"name\":\"100% friends\"}", 640, 480, 200, 15, 44100, 2)
        wait("the peer's room") { synchronized(peer.events) { peer.events.any { it.startsWith("OnJoinRoomResult 0 ") } } }
        peer.client.InvitePeer(me)
        wait("the invitation taken") { synchronized(peer.events) { peer.events.any { it.startsWith("OnInviteResult 0 ") } } }
        val group = TestHost.next(ChatGroupActivity::class.java)
        wait("the member list") { peer.has("OnRoomPeerJoinInfo false $me") && appEvents.any { it.startsWith("OnRoomPeerList ") } }
        assertEquals(false, peerPublishing(app(), friend))
        // The user's own view holds index 0; the member, not publishing yet, gets its view with its publish.
        TestHost.idle()
        assertEquals(listOf(me), group.streamList)
        val root = group.findViewById<android.view.ViewGroup>(R.id.video_root_view)
        val local = root.getChildAt(0)
        // The peer starts publishing and stops before the server's reply with its stream's address.
        peer.publish()
        peer.client.StopPublish()
        wait("the stop") { appEvents.contains("OnRoomPeerPublish true $friend") }
        settle(300)
        assertEquals(null, field<Any?>(peer.client, "publish_"))
        // The member's view went with its stop, and the user's own view stays.
        assertEquals(listOf(local), (0 until root.childCount).map { root.getChildAt(it) })
    }

    @Test
    fun aStoppedCallClientSendsNoQueuedReportAndStopsAgain() {
        val (_, friend) = startApp("0009")
        val peer = Peer(friend)
        // A usage report (every 10 s) falls due and waits on the main looper when the client stops.
        Thread.sleep(10_500)
        peer.client.Stop()
        online -= peer.client
        TestHost.idle()
        peer.client.Stop()
        assertTrue(players(peer.client).isEmpty())
    }

    @Test
    fun aVoiceCallPublishesNoVideo() {
        val (me, friend) = startApp("0010")
        behindCheck(app())
        val peer = Peer(friend)
        call(friend, "2")
        wait("the invitation") { synchronized(peer.events) { peer.events.any { it.startsWith("OnBeingInvited ") } } }
        wait("the caller's stream") { field<Any?>(app(), "publish_") != null }
        assertFalse(field<Boolean>(field<Any>(app(), "publish_"), "is_enable_video_"))
    }

    @Test
    fun theUsageReportCountsNoPlayTimeWhileNothingPlays() {
        val (me, friend) = startApp("0011")
        behindCheck(app())
        val peer = Peer(friend)
        val screen = call(friend)
        joinAndPublish(peer, me)
        wait("a report while playing", 15) { field<Long>(app(), "last_play_timestamp_") > 0 }
        // Shrunk to the float window, whose surface has not come yet: nothing plays.
        ShadowSettings.setCanDrawOverlays(true)
        screen.findViewById<View>(R.id.img_scale).performClick()
        assertTrue(players(app()).isEmpty())
        wait("a report while nothing plays", 15) { field<Long>(app(), "last_play_timestamp_") == 0L }
    }
}
