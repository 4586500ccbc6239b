/*
 * Robolectric tests that start a fresh CourseServer before each test, point NetworkModule.baseUrl
 * at it and drive ApiService calls through NetworkModule.apiService with runBlocking. They cover
 * sign-in and profile rules, the bootstrap course list, and the workspace and CBT flow with
 * drafts, scoring and results. They also cover chat, order and payment-reference handling, and
 * OfflineVaultManager downloads from the server. Assertions rely on the server's seeded users,
 * courses and attempts.
 */
package `in`.co.selvonex.app.data

import coursestub.CourseServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each ApiService call through NetworkModule.apiService, and the offline vault, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {
    private lateinit var server: CourseServer

    /**
     * baseUrl is set before any call, so apiService targets the new server's address.
     */
    @Before fun setUp() { server = CourseServer(); NetworkModule.baseUrl = server.start() }

    @After fun tearDown() = server.stop()

    /**
     * Runs one suspend ApiService call synchronously and returns its result.
     */
    private fun <T> api(block: suspend ApiService.() -> T): T = runBlocking { NetworkModule.apiService.block() }

    @Test fun signInProfileAndDashboard() {
        // An unknown email signs in as new user 2, who still needs a profile.
        val ravi = api { authenticateWithGoogle(mapOf("id_token" to "", "email" to "ravi@example.com", "name" to "")) }
        assertTrue(ravi.success && ravi.needsProfile)
        assertEquals(2, ravi.user!!.id)
        assertTrue(api { updateProfile(mapOf("user_id" to "1", "name" to "Asha P", "branch" to "EE")) }.success)
        // A second update for user 1, this time with a mobile number, is refused.
        val locked = api { updateProfile(mapOf("user_id" to "1", "name" to "Asha P", "mobile" to "9000000000")) }
        assertFalse(locked.success)
        val asha = api { authenticateWithGoogle(mapOf("id_token" to "", "email" to "asha@example.com", "name" to "")) }.user!!
        assertEquals(listOf("Asha P", "EE", "9876543210", "1"), listOf(asha.name, asha.branch, asha.mobile, "${asha.isProfileComplete}"))

        val boot = api { getBootstrapData(1, "device-1") }
        assertEquals(1, boot.unreadChatCount)
        // The first three courses, in order: enrolled, paid and free.
        val (enrolled, paid, free) = boot.courses
        assertEquals("31 Dec 2030" to false, enrolled.expiresAt to enrolled.isExpired)
        assertTrue(enrolled.isEnrolled && enrolled.daysLeft > 0 && !paid.isEnrolled)
        assertEquals("Lifetime Access", free.expiresAt)
        assertTrue(api { getBootstrapData(0, null) }.courses.none { it.isEnrolled })
    }

    @Test fun workspaceExamAndResult() {
        val ws = api { getCourseWorkspace(1, 1) }
        assertTrue(ws.hasAccess && ws.tests.all { it.canAttempt })
        assertEquals(listOf(101, 102, 103), (ws.materials + ws.blueprints).map { it.id })
        val exam = api { loadCbtExam(1, 1) }
        assertEquals(600, exam.test.durationSeconds)
        assertTrue(exam.questions.size == 4 && exam.questions.all { it.correctOption == null })
        val draft = mapOf("user_id" to 1, "test_id" to 1, "current_q" to 1, "answers" to mapOf("11" to "C"), "time_taken" to 100)
        assertTrue(api { saveCbtProgress(draft) }.success)
        assertEquals("C", api { loadCbtExam(1, 1) }.session.answers["11"])
        // A draft saved with time_taken 100 on the 600-second test leaves 500 seconds.
        assertEquals(500, api { getCourseWorkspace(1, 1) }.tests[0].draftTimeRemaining)

        // 3 right at +2, 1 wrong at -0.5; Ravi's seeded attempt scored 3.5
        val answers = mapOf("11" to "C", "12" to "D", "13" to "B", "14" to "B")
        val sent = api { submitCbtExam(mapOf("user_id" to 1, "test_id" to 1, "time_taken" to 300, "answers" to answers)) }
        // Untyped JSON numbers arrive as Double, hence the conversion.
        val attemptId = (sent["attempt_id"] as Double).toInt()
        val res = api { viewResult(1, attemptId) }
        // 3 × 2 − 1 × 0.5 = 5.5 beats the seeded 3.5, so the rank is 1 of 2.
        assertEquals(listOf(5.5f, 1f, 2f), listOf(res.scorecard.score, res.scorecard.rank.toFloat(), res.scorecard.totalCandidates.toFloat()))
        assertEquals(listOf(1, 2), res.leaderboard.map { it.userId })
        assertNull(res.leaderboard[1].branch)
        assertEquals("B" to "A", res.solutions[2].studentAnswer to res.solutions[2].correctOption)
        // Another user cannot view this attempt.
        assertFalse(api { viewResult(2, attemptId) }.success)

        val after = api { getCourseWorkspace(1, 1) }
        // Submitting clears the saved draft.
        assertFalse(after.tests[0].hasDraft)
        assertEquals(attemptId, after.history.single().id)
        assertFalse("expired enrolment", api { loadCbtExam(2, 1) }.success)
    }

    @Test fun chat() {
        assertEquals("admin", api { pollChat(1, 0) }.messages.single().sender)
        val sent = api { sendChatMessage(mapOf("user_id" to 1, "message" to "What is CMRR?")) }
        val id = (sent["id"] as Double).toInt()
        assertEquals(listOf(id), api { pollChat(1, 1) }.messages.map { it.id })
        // After the polls above, the unread chat count is 0.
        assertEquals(0, api { getBootstrapData(1, null) }.unreadChatCount)
        assertEquals(false, api { sendChatMessage(mapOf("user_id" to 0, "message" to "hi")) }["success"])
    }

    @Test fun orderRefusalAndPendingPaymentReference() {
        val refused = api { createRazorpayOrder(mapOf("user_id" to 1, "exam_id" to 1)) }
        assertEquals(false, refused["success"])
        val order = api { createRazorpayOrder(mapOf("user_id" to 1, "exam_id" to 2)) }
        // Map values keep their JSON types, so the amount compares as a Double.
        assertEquals(listOf(true, 149900.0, "9876543210"), listOf(order["success"], order["amount"], order["user_contact"]))
        val ref = mapOf("user_id" to 1, "exam_id" to 2, "payment_method" to "razorpay", "reference_text" to "pay_1", "utr_number" to "pay_1")
        assertEquals(true, api { submitPaymentReference(ref) }["success"])
        val course = api { getBootstrapData(1, null) }.courses.first { it.id == 2 }
        // A submitted reference marks the course pending, not enrolled, and the workspace still
        // denies access.
        assertTrue(course.hasPendingRequest && !course.isEnrolled)
        assertEquals("pay_1", course.pendingReference)
        assertFalse(api { getCourseWorkspace(1, 2) }.hasAccess)
    }

    @Test fun vaultDownloadsFromStreamPdf() {
        val ctx = RuntimeEnvironment.getApplication()
        val base = NetworkModule.baseUrl
        val v = OfflineVaultManager
        assertTrue(v.downloadMaterial(ctx, 1, 1, 101, "Op-Amp Notes", "Analog Electronics", "notes", base, "31 Dec 2030"))
        // The stored file begins with the PDF signature.
        assertEquals("%PDF-", v.getOfflineFile(ctx, 101)!!.readBytes().copyOf(5).decodeToString())
        assertFalse("no access", v.downloadMaterial(ctx, 1, 2, 201, "Notes", "Devices", "notes", base))
        assertFalse(v.isDownloaded(ctx, 201))
        assertTrue(v.downloadMaterial(ctx, 1, 3, 301, "Basics", "Basic Electronics", "notes", base, "Lifetime Access"))
        // The download succeeds, but its past expiry date has the item purged on the next check.
        assertTrue(v.downloadMaterial(ctx, 1, 1, 102, "Logic Gates PYQ", "Digital Electronics", "pyq", base, "01 Jan 2020"))
        assertFalse("past expiry purged", v.isDownloaded(ctx, 102))
        // Only the live downloads remain, in the order they were saved.
        assertEquals(listOf(101, 301), v.getAllDownloadedItems(ctx).map { it.contentId })
    }
}
