/*
 * Runs the exam and result screens against a fresh CourseServer for each test, checking scoring,
 * the countdown, the result page and a refused submission. open stores user_id in the app
 * preferences before building the activity, so the screen runs as that student. texts gathers the
 * text of every TextView in the view tree, shows searches that text, and tap clicks a view found
 * by its tag. waitUntil idles the main looper and polls, because server replies arrive off the
 * main thread.
 */
package `in`.co.selvonex.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import java.time.Duration
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CbtScreensTest {
    private lateinit var server: CourseServer

    @Before fun setUp() { server = CourseServer(); NetworkModule.baseUrl = server.start() }

    @After fun tearDown() { server.stop() }

    private fun <A : Activity> open(cls: Class<A>, user: Int, key: String, id: Int): A {
        val ctx = RuntimeEnvironment.getApplication()
        ctx.getSharedPreferences("EasyElectronicsNativeV3", Context.MODE_PRIVATE).edit().putInt("user_id", user).commit()
        return Robolectric.buildActivity(cls, Intent(ctx, cls).putExtra(key, id)).setup().get()
    }

    private fun waitUntil(cond: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shows(a: Activity, s: String) = texts(a.window.decorView).any { it.contains(s) }

    private fun tap(a: Activity, tag: String) = a.window.decorView.findViewWithTag<View>(tag).performClick()

    @Test fun submittedAnswersAreScoredAndResultOpens() {
        val a = open(CbtExamActivity::class.java, 1, "EXTRA_TEST_ID", 1)
        waitUntil { shows(a, "Question 1 of 4") }
        assertTrue(shows(a, "10:00"))
        tap(a, "option_B"); tap(a, "option_C") // changed to C: right
        tap(a, "next"); tap(a, "option_A") // wrong
        tap(a, "next"); tap(a, "option_A") // right; question 4 left out
        tap(a, "prev"); assertTrue(shows(a, "Question 2 of 4"))
        // Moving the looper clock on by 3.5 s ticks the countdown three whole seconds, from 10:00
        // to 09:57.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        assertTrue(shows(a, "09:57"))
        tap(a, "submit")
        waitUntil { a.isFinishing }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(CbtResultActivity::class.java.name, next.component?.className)
        // The scorecard is fetched back from the server by the attempt id handed to the result
        // screen, so the check covers what was stored, not what was shown.
        val res = runBlocking { NetworkModule.apiService.viewResult(1, next.getIntExtra("EXTRA_ATTEMPT_ID", 0)) }
        val s = res.scorecard
        // Only the last letter picked for each question counts, so changing B to C scores as
        // right. That gives 2 right, 1 wrong and 1 blank, and the time taken is the 3 seconds the
        // clock was moved on.
        assertEquals(listOf(2, 1, 1, 3), listOf(s.correctCount, s.wrongCount, s.unattemptedCount, s.timeTakenSeconds))
        assertEquals(3.5f, s.score, 0f)
    }

    @Test fun resultShowsScorecardLeaderboardAndSolutions() {
        val r = open(CbtResultActivity::class.java, 2, "EXTRA_ATTEMPT_ID", 1)
        // User 2 owns attempt 1. When user 1 opens the same attempt, the screen must report that
        // it is not available.
        waitUntil { shows(r, "Rank: 1 of 1") }
        for (s in listOf("Analog Mock Test 1", "Score: 3.5", "Time taken: 7m 0s", "Ravi Shah\n-",
                "Correct option: C", "Your answer: B", "Not attempted", "Explanation:")) assertTrue(s, shows(r, s))
        val other = open(CbtResultActivity::class.java, 1, "EXTRA_ATTEMPT_ID", 1)
        waitUntil { shows(other, "not available") }
    }

    @Test fun refusedSubmissionShowsErrorAndStays() {
        val a = open(CbtExamActivity::class.java, 1, "EXTRA_TEST_ID", 2)
        waitUntil { shows(a, "Question 1 of 3") }
        runBlocking { // the one allowed attempt is used elsewhere meanwhile
            NetworkModule.apiService.submitCbtExam(mapOf("user_id" to 1, "test_id" to 2, "time_taken" to 9, "answers" to mapOf<String, String>()))
        }
        tap(a, "option_C")
        tap(a, "submit")
        // Once no attempts are left, the server's refusal must reach the student as this exact
        // toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "No attempts left for this test" }
        // The latest alert dialog must already exist here, or the call throws, and it must be
        // closed again.
        assertFalse(a.isFinishing || ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(shows(a, "Question 1 of 3"))
    }
}
