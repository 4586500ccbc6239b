/*
 * Drives the Firebase messaging service and MainActivity against a local CourseServer to check
 * push notifications, the unread counter, topic subscription and the in-app update download.
 * Before each test, start() clears static caches that FileProvider and Firebase keep, then points
 * NetworkModule.baseUrl at a fresh server, and stop() shuts that server down. The service and the
 * activity share the EasyElectronicsNativeV3 preferences, where unread_counter is kept. waitFor
 * lets work posted to the main thread run before each check, because server replies arrive on
 * other threads.
 */
package `in`.co.selvonex.app.services

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.droppingServer
import `in`.co.selvonex.app.ui.MainActivity
import `in`.co.selvonex.app.ui.downloadApk
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushAndUpdateTest {
    private val server = CourseServer()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("EasyElectronicsNativeV3", Context.MODE_PRIVATE)

    @Before fun start() {
        // Firebase and FileProvider keep static instances bound to an earlier test's Application and folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        FirebaseApp.clearInstancesForTest()
        // clearCaches is called through reflection with access forced, because it cannot be called
        // directly.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches").apply { isAccessible = true }.invoke(null)
        NetworkModule.baseUrl = server.start()
    }
    @After fun stop() = server.stop()

    private fun waitFor(cond: () -> Boolean) {
        // Runs up to 300 rounds of 20 ms, about six seconds in all. Each round runs queued
        // main-thread work before it checks, so a condition met by a posted callback is seen in
        // the same round.
        repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    @Test fun messagesRaiseCountAndTapOpensMainActivityWhichClearsIt() {
        // Version 1 brings no update dialog (see currentVersionShowsNoDialog), so the dialog
        // awaited at the end must be the announcement.
        server.latestVersionCode = 1
        val service = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()
        val data = Bundle().apply {
            putString("title", "Mock test live"); putString("message", "Attempt it today")
            putString("image_url", "${NetworkModule.baseUrl}/uploads/mock-test.png")
        }
        // Setting gcm.n.e to "1" makes RemoteMessage treat the bundle as a notification message,
        // so its title and body come from getNotification().
        val notif = Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.title", "Results out"); putString("gcm.n.body", "See your rank") }
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The data message carries an image URL and must use BigPictureStyle. The notification
        // message has no image and must use BigTextStyle. The counter must rise by one for each
        // message.
        listOf(Triple(data, "Mock test live", "BigPictureStyle"), Triple(notif, "Results out", "BigTextStyle")).forEachIndexed { i, (b, title, style) ->
            service.onMessageReceived(RemoteMessage(b))
            assertEquals(i + 1, prefs.getInt("unread_counter", 0))
            val n = nm.allNotifications.first { it.extras.getString(NotificationCompat.EXTRA_TITLE) == title }
            // android.template holds the style's class name, so endsWith matches the style
            // whatever its package.
            assertTrue(n.extras.getString("android.template")!!.endsWith(style))
            val tap = shadowOf(n.contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            assertEquals("true", tap.getStringExtra("OPEN_NOTIFICATIONS"))
        }
        val tap = shadowOf(nm.allNotifications.last().contentIntent).savedIntent
        // Opening MainActivity with the tap intent, which carries OPEN_NOTIFICATIONS, must reset
        // the counter. The default of -1 shows that 0 was actually written and not simply missing.
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals(0, prefs.getInt("unread_counter", -1))
        service.onNewToken("token")
        val topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // A new token must lead to a subscription to all_students, which appears as a pending
        // operation in the queue Firebase Messaging keeps in these preferences.
        waitFor { topics.getString("topic_operation_queue", "")!!.contains("all_students") }
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.contains("Announcements"))
    }

    @Test fun newerVersionDownloadsApkAndStartsInstaller() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the intent is saved inside the
        // condition.
        waitFor { install = shadowOf(a).nextStartedActivity; install != null }
        val apk = File(a.cacheDir, "app_update.apk")
        assertTrue(apk.length() > 0)
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("content", install!!.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        val dialog = AlertDialog.Builder(a).create()
        // downloadApk runs on the IO dispatcher here. For this URL it must post a "Download
        // failed" toast and start no activity.
        a.lifecycleScope.launch(Dispatchers.IO) { a.downloadApk("${droppingServer()}/app.apk", dialog, ProgressBar(a), TextView(a)) }
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Download failed") == true }
        assertNull(shadowOf(a).nextStartedActivity) // no installer for a cut-off APK
    }

    @Test fun currentVersionShowsNoDialog() {
        server.latestVersionCode = 1
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With nothing to wait for, the looper is idled for about a second so the version check
        // can reply before the test asserts that no dialog appeared.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
