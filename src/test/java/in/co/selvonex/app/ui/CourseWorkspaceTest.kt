/*
 * Drives CourseWorkspaceActivity against a fresh CourseServer for each test, covering the subject
 * drawer, the tests and progress tabs, material downloads, checkout and error cards. open writes
 * user_id to the preferences, passes the course id and title as extras, and returns the controller
 * so a test can pause, stop or restart the activity. waitFor advances the main looper clock 20 ms
 * at a time and polls; when it times out, it lists every visible text to show what the screen
 * held. setUp resets Checkout.lastOptions because the checkout class keeps it in a static field
 * across tests.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ClipDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.time.Duration
import com.razorpay.Checkout
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.OfflineVaultManager
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CourseWorkspaceTest {
    private lateinit var server: CourseServer

    @Before fun setUp() {
        server = CourseServer()
        NetworkModule.baseUrl = server.start()
        Checkout.lastOptions = null
    }

    @After fun tearDown() { runCatching { server.stop() } }

    private fun open(user: Int, exam: Int): ActivityController<CourseWorkspaceActivity> {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("EasyElectronicsNativeV3", Context.MODE_PRIVATE).edit().putInt("user_id", user).commit()
        val intent = Intent(ctx, CourseWorkspaceActivity::class.java)
            .putExtra("EXTRA_EXAM_ID", exam).putExtra("EXTRA_EXAM_TITLE", "Course $exam")
        return Robolectric.buildActivity(CourseWorkspaceActivity::class.java, intent).setup()
    }

    private fun texts(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun find(v: View, s: String) = texts(v).firstOrNull { it.text.contains(s) }

    private fun waitFor(a: CourseWorkspaceActivity, what: String, cond: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what : " + texts(a.window.decorView).map { it.text })
    }

    private fun waitText(a: CourseWorkspaceActivity, s: String): TextView {
        waitFor(a, s) { find(a.window.decorView, s) != null }
        return find(a.window.decorView, s)!!
    }

    @Test fun enrolledCourseShowsSubjectsAndStartsATest() {
        val a = open(1, 1).get()
        waitFor(a, "subjects") { find(a.binding.drawerSubjectsRecyclerView, "Digital Electronics") != null }
        assertTrue(find(a.binding.drawerSubjectsRecyclerView, "Analog Electronics") != null)
        // Tab 1 is the tests list and tab 2 is the progress report.
        a.selectTab(1)
        waitText(a, "Digital Mock Test 1")
        waitText(a, "Analog Mock Test 1")
        waitText(a, "Start").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CbtExamActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("EXTRA_TEST_ID", 0))
    }

    @Test fun unpaidCourseOrdersThroughCheckoutAndFilesPaymentReference() {
        val a = open(1, 2).get()
        val pay = waitText(a, "Buy ₹1499")
        assertEquals(View.VISIBLE, pay.visibility)
        waitText(a, "Locked")
        pay.performClick()
        // Checkout answers "cancelled" at once, so the button must be enabled again with its Buy
        // label, and a "not completed" toast must appear.
        waitFor(a, "checkout") { Checkout.lastOptions != null && pay.isEnabled }
        // The amount is in paise: 1499 rupees × 100 = 149900.
        assertEquals(149900, Checkout.lastOptions!!.getInt("amount"))
        assertSame(a, Checkout.lastActivity)
        assertEquals("Buy ₹1499", pay.text.toString())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not completed"))
        assertFalse(pendingOnCourse2())

        // The listener is called directly, because this checkout never reports success on its own.
        a.onPaymentSuccess("pay_TEST42")
        var done: AlertDialog? = null
        waitFor(a, "success dialog") {
            done = ShadowAlertDialog.getLatestAlertDialog()
            done != null && shadowOf(done).title.contains("Payment Successful")
        }
        // Clearing the drawer title lets the wait below tell a real reload, which sets the title
        // back to Course 2, apart from the screen as it was.
        a.binding.drawerExamTitle.text = ""
        done!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor(a, "reload") { a.binding.drawerExamTitle.text == "Course 2" }
        // A pending reference grants no access, so the Buy button stays visible while the server
        // holds pay_TEST42.
        assertEquals(View.VISIBLE, pay.visibility)
        assertTrue(pendingOnCourse2())
    }

    /**
     * Reads course 2 from user 1's bootstrap data to see whether the server has filed the
     * reference.
     */
    private fun pendingOnCourse2() = runBlocking { NetworkModule.apiService.getBootstrapData(1, null) }
        .courses.first { it.id == 2 }.let { it.hasPendingRequest && it.pendingReference == "pay_TEST42" }

    @Test fun testLeftMidwayResumesFromItsDraftAndAttemptShowsOnReturn() {
        val c = open(1, 1)
        val a = c.get()
        a.selectTab(1)
        // Opens the exam with the ▶ button, stops the workspace as leaving it would, and waits
        // until the first question's options have loaded.
        fun exam(): ActivityController<CbtExamActivity> {
            waitText(a, "▶").performClick()
            c.pause().stop()
            return Robolectric.buildActivity(CbtExamActivity::class.java, shadowOf(a).nextStartedActivity).setup()
                .also { e -> waitFor(a, "question") { e.get().window.decorView.findViewWithTag<View>("option_C") != null } }
        }
        fun draft() = runBlocking { NetworkModule.apiService.getCourseWorkspace(1, 1) }.tests[0]
        val first = exam()
        first.get().window.decorView.findViewWithTag<View>("option_C").performClick()
        // Thirty seconds on the looper clock run the exam timer down. The exam is then stopped and
        // destroyed, and the server must end up holding a draft.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        first.pause().stop().destroy()
        waitFor(a, "draft") { draft().hasDraft }
        c.restart().resume()
        val left = draft().draftTimeRemaining
        // Starting from 600 s, the 30 s idled leave about 570; the range allows a few seconds
        // either way.
        assertTrue(left in 560..575)
        waitText(a, "▶ Resume")
        val second = exam()
        val screen = second.get().window.decorView
        // The resumed timer must show the draft's remaining time as mm:ss (570 gives 09:30) along
        // with the one answer made before leaving.
        assertTrue(find(screen, "⏱")!!.text.endsWith("%02d:%02d".format(left / 60, left % 60)) && find(screen, "Answered 1") != null)
        screen.findViewWithTag<View>("submit").performClick()
        waitFor(a, "result") { shadowOf(a).nextStartedActivity?.component?.className == CbtResultActivity::class.java.name }
        second.pause().stop() // a submitted test leaves no draft behind
        c.restart().resume()
        // The submitted attempt must count against the test's limit and show as 1 of 3.
        waitText(a, "Attempts 1/3")
        assertFalse(draft().hasDraft)
    }

    @Test fun freeCourseShowsNoPayButton() {
        // User 0 is a guest. Course 3 is free, so its Buy button is gone.
        val a = open(0, 3).get()
        waitText(a, "Basic Electronics Notes")
        assertEquals(View.GONE, find(a.window.decorView, "Buy")!!.visibility)
    }

    @Test fun progressTabShowsReportFromAttempts() {
        val a = open(2, 1).get()
        a.selectTab(2)
        waitText(a, "Solutions")
        waitText(a, "1 Taken")
        // The "50% Completed" label's third ancestor holds the progress row as its second child,
        // and the bar is that row's first child.
        val track = (waitText(a, "50% Completed").parent.parent.parent as ViewGroup).getChildAt(1) as ViewGroup
        // ClipDrawable levels run from 0 to 10000, so 50% is 5000.
        assertEquals(5000, ((track.getChildAt(0) as ProgressBar).progressDrawable as ClipDrawable).level) // fill drawn to half
    }

    @Test fun progressTabGuestCard() {
        val a = open(0, 1).get()
        a.selectTab(2)
        waitText(a, "Sign-In Required")
    }

    @Test fun progressTabEmptyHistoryJumpsToTestsThenErrorCard() {
        val c = open(1, 1)
        val a = c.get()
        a.selectTab(2)
        waitText(a, "Launch First CBT Test").performClick()
        // The empty-history button must switch the pager to page 1, the tests tab.
        assertEquals(1, a.binding.workspaceViewPager.currentItem)
        a.selectTab(2)
        waitText(a, "Launch First CBT Test")
        // With the server down, pausing and resuming makes the tab reload, and it must show its
        // error card.
        server.stop()
        c.pause().resume()
        waitText(a, "Tap to Refresh")
    }

    @Test fun materialDownloadsIntoTheVault() {
        val a = open(1, 1).get()
        waitText(a, "Download").performClick()
        waitText(a, "Saved offline")
        val item = OfflineVaultManager.getAllDownloadedItems(a).single()
        assertEquals(1, item.examId)
        assertEquals("31 Dec 2030", item.expiresAtFormatted)
    }

    @Test fun failedLoadShowsRetryWhichReloads() {
        server.stop()
        val a = open(1, 1).get()
        val retry = waitText(a, "Tap to Retry")
        // The new server gets a new port, so baseUrl is set again before Retry is tapped.
        server = CourseServer()
        NetworkModule.baseUrl = server.start()
        retry.performClick()
        waitText(a, "Op-Amp Notes")
    }
}
