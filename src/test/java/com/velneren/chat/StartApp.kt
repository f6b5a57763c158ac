/*
 * Walks the app screen by screen between TestHost.start and stop. For each activity it saves the
 * window, and where a bottom navigation bar exists, it also saves any showing dialog and every tab
 * in menu order. The next started activity is only peeked here: TestHost.next takes the queued
 * intents and builds it, and the walk ends once none was started.
 */
package com.velneren.chat

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: starts the stub chat server, launches the manifest's launcher activity as
 * the host would, follows the activities the app starts, and leaves a PNG of each screen in target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val dir = File("target/screens").apply { mkdirs() }
    /**
     * Pre-incremented in save, so files are numbered in capture order, the first being
     * 01-<name>.png.
     */
    private var shot = 0

    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    @Test
    fun start() {
        val launcher = TestHost.app.packageManager.getLaunchIntentForPackage(TestHost.app.packageName)!!
        var activity: Activity = TestHost.launch(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher)
        while (true) {
            save(activity.window.decorView, activity.javaClass.simpleName)
            activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)?.let { nav ->
                ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { save(it.window!!.decorView, "dialog") }
                for (i in 0 until nav.menu.size()) {
                    // Setting selectedItemId acts like a tap on that tab, and idling lets its page
                    // settle before the shot.
                    nav.selectedItemId = nav.menu.getItem(i).itemId
                    TestHost.idle()
                    save(activity.window.decorView, "tab-" + nav.menu.getItem(i).title)
                }
            }
            // Peeked rather than taken, so TestHost.next can drain the queue up to this intent;
            // null ends the walk.
            val next = shadowOf(TestHost.app).peekNextStartedActivity() ?: break
            activity = TestHost.next(Class.forName(next.component!!.className).asSubclass(Activity::class.java))
        }
        println("screens: ${dir.absolutePath}")
    }

    private fun save(view: View, name: String) {
        // Width is fixed at 1080 px, while height follows the content up to 2340 px.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.AT_MOST))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // A zero-height view would make createBitmap throw, so the height is at least one pixel.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, maxOf(view.measuredHeight, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(dir, "%02d-%s.png".format(++shot, name)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
