/*
 * Exercises MainActivity and ProfileSetupActivity against a fresh CourseServer for each test: the
 * guest home, the course tabs, Google sign-in through profile setup, offline downloads and
 * sign-out. The top-level helpers flatten the view tree, find a TextView by the start of its text,
 * and poll after idling the main looper. prefs is the app's own preferences file, so writing
 * user_id before launch signs a student in. launch waits until the All Courses tab shows, which
 * marks the end of the first load.
 */
package `in`.co.selvonex.app.ui

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.OfflineVaultManager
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
import org.robolectric.shadows.ShadowToast

/**
 * Lists each view before its children, depth first, so firstOrNull in tv finds the match nearest
 * the top of the tree.
 */
private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
/**
 * Matches on a prefix, so "Hello, Asha" also finds "Hello, Asha Patel".
 */
private fun Activity.tv(s: String) = views(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.startsWith(s) }
private fun waitFor(cond: () -> Boolean) {
    repeat(300) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}
private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("EasyElectronicsNativeV3", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = CourseServer()

    @Before fun start() {
        NetworkModule.baseUrl = server.start()
        // FileProvider keeps the paths of an earlier test's folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }
    @After fun stop() = server.stop()

    private fun launch(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { a -> waitFor { a.tv("All Courses") != null } }

    @Test fun guestSeesSeedCoursesAndCardOpensWorkspace() {
        val a = launch()
        assertTrue(a.tv("Welcome, Guest") != null && a.tv("GSSSB Junior Industry Inspector") != null && a.tv("Free Practice Batch") != null)
        (a.tv("SSC JE Electronics")!!.parent as View).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(CourseWorkspaceActivity::class.java.name, i.component!!.className)
        assertEquals(2, i.getIntExtra("EXTRA_EXAM_ID", 0))
        assertEquals("SSC JE Electronics", i.getStringExtra("EXTRA_EXAM_TITLE"))
    }

    @Test fun tabHandlerSwitchesBetweenAllAndOwnCourses() {
        // For signed-in user 1, My Courses must list only enrolled courses, so the unbought SSC JE
        // Electronics disappears from the list.
        prefs.edit().putInt("user_id", 1).putString("user_name", "Asha Patel").apply()
        val a = launch()
        a.tv("My Courses")!!.performClick()
        assertTrue(a.tv("✅ Enrolled") != null && a.tv("SSC JE Electronics") == null)
        a.tv("All Courses")!!.performClick()
        assertTrue(a.tv("SSC JE Electronics") != null)
    }

    @Test fun googleSignInThenProfileSetupThenDashboardShowsStudent() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        waitFor { a.tv("All Courses") != null }
        a.tv("Sign in with Google")!!.performClick()
        val pick = shadowOf(a).nextStartedActivity
        // Builds the reply the Google sign-in picker would send, using the extras that
        // GoogleSignIn reads back from the result intent.
        val data = Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account("neha@example.com", "com.google")))
            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, data)
        // The profile screen starts only after the server answers the sign-in, so the test waits
        // for it.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        val setup = shadowOf(a).nextStartedActivity
        assertEquals(ProfileSetupActivity::class.java.name, setup.component!!.className)
        assertTrue(setup.getStringArrayListExtra("EXTRA_ACTIVE_EXAMS")!!.contains("SSC JE Electronics"))
        assertTrue(prefs.getInt("user_id", 0) > 0)
        assertEquals("neha@example.com", prefs.getString("user_gmail", ""))

        val p = Robolectric.buildActivity(ProfileSetupActivity::class.java, setup).setup().get()
        // Disabled fields are skipped; of the enabled ones, the first two are name and mobile.
        val (name, mobile) = views(p.window.decorView).filterIsInstance<EditText>().filter { it.isEnabled }
        val save = p.tv("Save Profile")!!
        name.setText(""); save.performClick()
        assertEquals("Please enter your full name", ShadowToast.getTextOfLatestToast())
        // 987654321 has nine digits, so the 10-digit check rejects it.
        name.setText("Neha Joshi"); mobile.setText("987654321"); save.performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("10-digit"))
        mobile.setText("9812345670"); save.performClick()
        waitFor { shadowOf(p).peekNextStartedActivity() != null }
        assertEquals(1, prefs.getInt("is_profile_complete", 0))
        // Hands the intent that profile setup started to the running MainActivity, which must
        // refresh into the signed-in dashboard.
        c.newIntent(shadowOf(p).nextStartedActivity)
        waitFor { a.tv("Hello, Neha Joshi") != null }
        assertTrue(a.tv("My Profile") != null && a.tv("Sign in with Google") == null)
    }

    @Test fun offlineDownloadsListOpenAndDeleteWhileExpiredCoursesArePurged() {
        val app = RuntimeEnvironment.getApplication()
        OfflineVaultManager.downloadMaterial(app, 1, 1, 101, "Op-Amp Notes", "Analog Electronics", "notes", NetworkModule.baseUrl, "31 Dec 2030")
        OfflineVaultManager.downloadMaterial(app, 1, 3, 301, "Basic Electronics Notes", "Basic Electronics", "notes", NetworkModule.baseUrl)
        prefs.edit().putInt("user_id", 2).apply() // course 1 is enrolled and expired for student 2
        val a = launch()
        // On launch, the download from expired course 1 (Op-Amp Notes) must be purged from both
        // the list and the vault, while the free course's download stays.
        assertTrue(a.tv("📥 Offline Downloads") != null && a.tv("Basic Electronics Notes") != null && a.tv("Op-Amp Notes") == null)
        assertTrue(!OfflineVaultManager.isDownloaded(app, 101) && OfflineVaultManager.isDownloaded(app, 301))
        a.tv("Open")!!.performClick()
        val view = shadowOf(a).nextStartedActivity
        // Open must hand the PDF to a viewer through the app's FileProvider authority.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals("in.co.selvonex.app.fileprovider", view.data!!.authority)
        a.tv("Delete")!!.performClick()
        assertTrue(a.tv("Basic Electronics Notes") == null && OfflineVaultManager.getAllDownloadedItems(app).isEmpty())
    }

    @Test fun lockedMobileWithSeparatorSavesThenSignOutReturnsToGuestState() {
        // The stored mobile contains a dash. Saving it unchanged must keep only the digits,
        // 9876543210.
        prefs.edit().putInt("user_id", 1).putString("user_name", "Asha Patel").putString("user_mobile", "98765-43210")
            .putInt("is_profile_complete", 1).apply()
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { c.get().tv("Hello, Asha Patel") != null }
        c.get().tv("My Profile")!!.performClick()
        val p = Robolectric.buildActivity(ProfileSetupActivity::class.java, shadowOf(c.get()).nextStartedActivity).setup().get()
        p.tv("Save Profile")!!.performClick()
        waitFor { shadowOf(p).nextStartedActivity != null }
        assertEquals("9876543210", prefs.getString("user_mobile", ""))
        // Sign-out must clear user_id. The intent it starts, delivered to MainActivity, must bring
        // back the guest home.
        p.tv("Sign Out Account")!!.performClick()
        c.newIntent(shadowOf(p).nextStartedActivity)
        waitFor { c.get().tv("Welcome, Guest") != null && c.get().tv("All Courses") != null }
        assertEquals(0, prefs.getInt("user_id", 0))
        assertNull(c.get().tv("Hello, Asha"))
    }
}
