/*
 * Builds the whole dashboard in code and rebuilds it from scratch on every render() call, from the
 * fields that loadDashboard and signInWithServer fill. Both onCreate and onNewIntent reload
 * through loadDashboard. It shows a spinner, fetches the bootstrap data off the main thread and
 * purges the offline files of expired enrolments. It then renders again and may open the
 * announcement dialog that a notification intent asked for. The user is identified only by the
 * user_id pref, where 0 means a guest, and signInWithServer writes it after the server accepts a
 * Google ID token. A separate update check compares the server's version_code with the installed
 * one and offers a download, and files open through the FileProvider.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.FirebaseApp
import com.google.android.gms.common.api.ApiException

import `in`.co.selvonex.app.R
import `in`.co.selvonex.app.data.BootstrapData
import `in`.co.selvonex.app.data.CourseTrackItem
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.OfflineVaultManager

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** The launcher: the student dashboard (a guest's too), Google sign-in and the in-app update check. */
class MainActivity : AppCompatActivity(), ThemePalette {

    /**
     * A getter, so every read follows the current value of NetworkModule.baseUrl.
     */
    val BASE_URL get() = NetworkModule.baseUrl

    private lateinit var prefs: SharedPreferences
    /**
     * Overrides ThemePalette's flag, so every colour getter follows it; it is loaded from the
     * is_dark_theme pref and toggled from the header.
     */
    override var isDarkTheme = false
    /**
     * 0 means guest: the greeting, the account card, the course status and the empty-list text all
     * branch on userId > 0.
     */
    private var userId = 0
    /**
     * null while a load is running; with loadError also null, render shows the spinner.
     */
    private var data: BootstrapData? = null
    /**
     * Kept apart from data and not cleared on reload, so openProfileSetup and the tab handler
     * still use the last list that loaded.
     */
    private var courses: List<CourseTrackItem> = emptyList()
    /**
     * When set, render shows the error card with Retry in place of the courses.
     */
    private var loadError: String? = null
    /**
     * Remembered across renders so a rebuild reopens the tab chosen last; populateCoursesTab
     * writes it.
     */
    private var selectedTab = 0
    /**
     * Set by a notification intent and consumed by loadDashboard only after a successful load,
     * because showAnnouncement reads data.
     */
    private var showAnnouncementOnLoad = false
    /**
     * Points at the badge of the latest render; null before the first one.
     */
    private var badgeTv: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseApp.initializeApp(this)
        // prefs must exist before every later step, including handleOpenNotifications and render.
        prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        isDarkTheme = prefs.getBoolean("is_dark_theme", false)
        // colorSurface already follows the stored theme because isDarkTheme was read on the line
        // before.
        window.statusBarColor = Color.parseColor(colorSurface)
        // Runs before loadDashboard so the announcement flag is set when the load finishes.
        handleOpenNotifications(intent)
        loadDashboard()
        checkForAppUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() in step with the newest intent; the reload below then picks up
        // whatever user_id the prefs now hold.
        setIntent(intent)
        // ProfileSetupActivity has already signed out and cleared the user's prefs.
        if (intent.getBooleanExtra("ACTION_LOGOUT", false)) Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show()
        handleOpenNotifications(intent)
        loadDashboard()
    }

    override fun onResume() {
        super.onResume()
        render() // the badge and the offline downloads may have changed meanwhile
    }

    /**
     * Only the string "true" counts; any other value or a missing extra changes nothing.
     */
    private fun handleOpenNotifications(intent: Intent?) {
        if (intent?.getStringExtra("OPEN_NOTIFICATIONS") != "true") return
        prefs.edit().putInt("unread_counter", 0).apply()
        // Before the first render badgeTv is null and this does nothing; render shows the cleared
        // count when it builds the badge.
        updateBadge()
        showAnnouncementOnLoad = true
    }

    private fun updateBadge() {
        // Example: a counter of 3 shows "🔔 3", while 0 or a missing pref shows the bell alone.
        val n = prefs.getInt("unread_counter", 0)
        badgeTv?.text = if (n > 0) "🔔 $n" else "🔔"
    }

    /**
     * Builds on the text helper with a bold 13sp label, centred on a rounded background of 10dp
     * radius, and runs onClick on every tap.
     */
    private fun button(s: String, bgHex: String, fgHex: String = "#FFFFFF", onClick: () -> Unit) = text(s, 13f, fgHex, true).apply {
        gravity = Gravity.CENTER
        background = box(bgHex, 10)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        setOnClickListener { onClick() }
    }

    /**
     * Bordered, rounded container shared by the account, error, course and download blocks.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = box(colorCard, 14, colorBorder)
        setPadding(dp(16), dp(14), dp(16), dp(14))
    }

    /**
     * Full width and wrapped height, with the top margin given in dp; for example, matchWrap(10)
     * gives a top margin of dp(10).
     */
    private fun matchWrap(top: Int = 12) = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    private fun loadDashboard() {
        // Read again on every load, so a sign-in or sign-out written to prefs takes effect here.
        userId = prefs.getInt("user_id", 0)
        // Clearing both fields first makes the render below show the spinner until the result
        // arrives.
        data = null
        loadError = null
        render()
        // Tied to lifecycleScope, so the load is cancelled along with the activity.
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    val r = NetworkModule.apiService.getBootstrapData(userId, null)
                    // Still on the IO dispatcher: every enrolled course that has expired loses its
                    // offline downloads before the dashboard shows.
                    r.courses.orEmpty().filter { it.isEnrolled && it.isExpired }
                        .forEach { OfflineVaultManager.purgeDownloadsForExam(this@MainActivity, it.id) }
                    r
                }
                // A reply with success false becomes an exception, so it ends in the same error
                // card as a network failure.
                if (!res.success) throw IllegalStateException("The server could not load the dashboard")
                data = res
                courses = res.courses.orEmpty()
            } catch (e: Exception) {
                // Cancellation is rethrown so a destroyed activity ends the coroutine instead of
                // recording an error.
                if (e is CancellationException) throw e
                // With no message, the card reads "Connection error".
                loadError = e.localizedMessage ?: "Connection error"
            }
            // Runs on both outcomes, so either the courses or the error card replace the spinner.
            render()
            // After a failed load the flag stays set, and the dialog appears after the next load
            // that succeeds.
            if (data != null && showAnnouncementOnLoad) {
                showAnnouncementOnLoad = false
                showAnnouncement()
            }
        }
    }

    /**
     * A null or blank message still opens the dialog with a fallback line, so a badge tap always
     * gets a reply.
     */
    private fun showAnnouncement() {
        val msg = data?.announcement?.message
        AlertDialog.Builder(this)
            .setTitle("Announcements 📢")
            .setMessage(if (msg.isNullOrBlank()) "No new announcements." else msg)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Discards the old view tree and builds a new one from the current fields, so every change of
     * state calls this rather than editing views. The order is header, account card, then the
     * error card, spinner or courses, then offline downloads, which show in every load state.
     */
    private fun render() {
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor(colorBg))
        val scroll = ScrollView(this)
        scroll.isFillViewport = true
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(16), dp(18), dp(16), dp(32))

        // Header: greeting, unread badge, theme switch
        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        val name = prefs.getString("user_name", "") ?: ""
        // A signed-in user with no stored name is greeted as Student.
        header.addView(text(if (userId > 0) "Hello, ${name.ifEmpty { "Student" }} 👋" else "Welcome, Guest 👋", 19f, colorTextPrimary, true),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Replaced on every render so that updateBadge always targets the visible view.
        badgeTv = text("🔔", 14f, colorTextPrimary, true).apply {
            setPadding(dp(10), dp(6), dp(10), dp(6))
            background = box(colorCardElevated, 16)
            setOnClickListener {
                // Clears the unread count and shows the announcement from the data already held,
                // without a reload.
                prefs.edit().putInt("unread_counter", 0).apply()
                updateBadge()
                showAnnouncement()
            }
        }
        updateBadge()
        header.addView(badgeTv)
        header.addView(text(if (isDarkTheme) "☀️" else "🌙", 16f, colorTextPrimary).apply {
            setPadding(dp(12), dp(6), dp(4), dp(6))
            setOnClickListener {
                // No reload is needed: the flag is saved and render rebuilds every view with the
                // other palette.
                isDarkTheme = !isDarkTheme
                prefs.edit().putBoolean("is_dark_theme", isDarkTheme).apply()
                render()
            }
        })
        content.addView(header)

        // Account card
        val account = card()
        // The account card depends only on prefs, so it shows while loading and after an error
        // too.
        if (userId > 0) {
            account.addView(text(prefs.getString("user_gmail", "") ?: "", 12f, colorTextSecondary))
            // Stored as an int; only 1 counts as complete, and both the label and the colour
            // follow it.
            val complete = prefs.getInt("is_profile_complete", 0) == 1
            account.addView(button(if (complete) "My Profile / Sign Out" else "Complete Your Profile →", if (complete) "#38BDF8" else "#10B981") {
                openProfileSetup()
            }, matchWrap(10))
        } else {
            account.addView(text("Sign in to unlock your courses, CBT tests and progress reports.", 12.5f, colorTextSecondary))
            account.addView(button("Sign in with Google", "#10B981") { startGoogleSignIn() }, matchWrap(10))
        }
        content.addView(account, matchWrap(14))

        val d = data
        val err = loadError
        // The error is checked first; Retry calls loadDashboard again, which clears it and brings
        // back the spinner.
        if (err != null) {
            val errCard = card()
            errCard.gravity = Gravity.CENTER
            errCard.addView(text("⚠️ $err", 12.5f, colorTextSecondary))
            errCard.addView(button("Retry 🔄", colorCardElevated, "#38BDF8") { loadDashboard() }, matchWrap(10))
            content.addView(errCard, matchWrap(16))
        } else if (d == null) {
            content.addView(ProgressBar(this), matchWrap(24))
        } else {
            val msg = d.announcement?.message
            // The banner is built only for a non-blank message.
            if (!msg.isNullOrBlank()) {
                val ann = LinearLayout(this)
                ann.orientation = LinearLayout.VERTICAL
                ann.background = box(if (isDarkTheme) "#082F49" else "#E0F2FE", 12, "#38BDF8")
                ann.setPadding(dp(14), dp(12), dp(14), dp(12))
                ann.addView(text("📢 ANNOUNCEMENT", 10.5f, "#38BDF8", true))
                ann.addView(text(msg, 12.5f, colorTextPrimary))
                content.addView(ann, matchWrap(14))
            }

            // Course tabs and list
            val tabs = LinearLayout(this)
            tabs.background = box(colorCardElevated, 10)
            tabs.setPadding(dp(4), dp(4), dp(4), dp(4))
            val allTab = text("All Courses", 13f, colorTextSecondary, true)
            val myTab = text("My Courses", 13f, colorTextSecondary, true)
            val list = LinearLayout(this)
            list.orientation = LinearLayout.VERTICAL
            // Both tabs fill the one list layout; index i, 0 for all courses and 1 for the
            // student's own, is bound into each click.
            listOf(allTab, myTab).forEachIndexed { i, tab ->
                tab.gravity = Gravity.CENTER
                tab.setPadding(0, dp(8), 0, dp(8))
                // The click passes this tab's index and the course count as it stands when the
                // click happens.
                tab.setOnClickListener { PopulateCoursesLambda(list, allTab, myTab, this, i, courses.size).invoke() }
                tabs.addView(tab, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            content.addView(tabs, matchWrap(18))
            content.addView(list, matchWrap(4))
            // Fills the list at once for the remembered selectedTab, so a rebuild keeps the
            // student's tab.
            PopulateCoursesLambda(list, allTab, myTab, this, selectedTab, courses.size).invoke()
        }

        // Read from the device on each render, so onResume shows downloads added or deleted
        // elsewhere.
        val saved = OfflineVaultManager.getAllDownloadedItems(this)
        if (saved.isNotEmpty()) content.addView(text("📥 Offline Downloads", 15f, colorTextPrimary, true), matchWrap(22))
        saved.forEach { item ->
            val itemCard = card()
            itemCard.addView(text(item.title, 14f, colorTextPrimary, true))
            itemCard.addView(text("${item.subjectName} • ${item.kind} • ${item.fileSize}", 11.5f, colorTextSecondary), matchWrap(2))
            // A blank expiry text shows as Lifetime.
            itemCard.addView(text("Downloaded ${item.downloadedAt} • Expires: ${item.expiresAtFormatted.ifBlank { "Lifetime" }}", 11f, colorTextSecondary), matchWrap(2))
            val actions = LinearLayout(this)
            actions.addView(button("Open", "#38BDF8") {
                // The file is looked up again at tap time, and a missing file gets a toast instead
                // of an intent.
                val file = OfflineVaultManager.getOfflineFile(this, item.contentId)
                // Downloads always open with the PDF MIME type.
                if (file != null) viewFile(file, "application/pdf")
                else Toast.makeText(this, "This download is no longer on the device", Toast.LENGTH_SHORT).show()
            })
            actions.addView(button("Delete", "#EF4444") {
                // Re-rendering removes the card, and the heading too once the last item is gone.
                OfflineVaultManager.deleteDownloadedItem(this, item.contentId)
                render()
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
            itemCard.addView(actions, matchWrap(10))
            content.addView(itemCard, matchWrap(10))
        }

        scroll.addView(content)
        root.addView(scroll)
        setContentView(root)
    }

    /**
     * Builds one course card with its name, price line, validity and a status line picked by the
     * when below; position is passed on to the click handler.
     */
    private fun courseCard(c: CourseTrackItem, position: Int): View {
        val cardLl = card()
        cardLl.addView(text(c.name.orEmpty(), 15f, colorTextPrimary, true))

        val priceRow = LinearLayout(this)
        priceRow.gravity = Gravity.CENTER_VERTICAL
        // A price of 0 or less shows FREE. Example: price 1499 with originalPrice 1999 shows ₹1499
        // next to a struck-through ₹1999, while equal prices show no second figure.
        priceRow.addView(text(if (c.price <= 0) "FREE" else "₹${c.price}", 15f, "#10B981", true))
        if (c.originalPrice > c.price) {
            priceRow.addView(text("₹${c.originalPrice}", 12f, colorTextSecondary).apply {
                paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                setPadding(dp(8), 0, 0, 0)
            })
        }
        cardLl.addView(priceRow, matchWrap(6))
        // A validityDays of 0 or less shows Lifetime.
        cardLl.addView(text(if (c.validityDays > 0) "Validity: ${c.validityDays} days" else "Validity: Lifetime", 11.5f, colorTextSecondary), matchWrap(2))

        // The cases are tried in order, so an upcoming course shows Coming soon even if enrolled,
        // and an expired enrolment wins over a pending payment. Example: enrolled and not expired,
        // with daysLeft 0 and an empty expiresAt, gives "✅ Enrolled · Lifetime Access".
        val (status, colorHex) = when {
            c.isUpcoming -> "🚀 Coming soon" to "#F59E0B"
            c.isEnrolled && c.isExpired -> "⛔ Expired — renew to continue" to "#EF4444"
            c.isEnrolled -> (if (c.daysLeft > 0) "✅ Enrolled · ${c.daysLeft} days left" else "✅ Enrolled · ${c.expiresAt.orEmpty().ifEmpty { "Lifetime Access" }}") to "#10B981"
            c.hasPendingRequest -> "⏳ Payment pending verification" to "#F59E0B"
            c.price <= 0 -> (if (userId > 0) "🎁 Free access" else "🎁 Free · sign in to start") to "#10B981"
            else -> "🔒 Not enrolled" to colorTextSecondary
        }
        cardLl.addView(text(status, 12f, colorHex, true), matchWrap(8))

        // Upcoming cards stay clickable but fade to 60% opacity, and their click passes enabled as
        // false.
        val enabled = !c.isUpcoming
        cardLl.alpha = if (enabled) 1f else 0.6f
        cardLl.setOnClickListener { RenderCourseCardLambda(this, c.id, c.name.orEmpty(), enabled, position).invoke() }
        return cardLl
    }

    private fun openProfileSetup() {
        val i = Intent(this, ProfileSetupActivity::class.java)
        i.putExtra("EXTRA_IS_DARK_THEME", isDarkTheme)
        // Sends the names of every loaded course, not only the enrolled ones; a missing name
        // becomes an empty string.
        i.putStringArrayListExtra("EXTRA_ACTIVE_EXAMS", ArrayList(courses.map { it.name.orEmpty() }))
        startActivity(i)
    }

    // Google sign-in
    private fun startGoogleSignIn() {
        // requestIdToken asks for an ID token for the web client ID in resources; signInWithServer
        // sends that token to the server.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        // The result-code API is used, so the outcome arrives in onActivityResult under
        // RC_SIGN_IN.
        @Suppress("DEPRECATION")
        startActivityForResult(GoogleSignIn.getClient(this, gso).signInIntent, RC_SIGN_IN)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes get only the superclass call.
        if (requestCode != RC_SIGN_IN) return
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, and the toast
            // shows its status code.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            signInWithServer(account)
        } catch (e: ApiException) {
            Toast.makeText(this, "Google sign-in failed (code ${e.statusCode})", Toast.LENGTH_LONG).show()
        }
    }

    private fun signInWithServer(account: GoogleSignInAccount) {
        // A missing token, email or name is sent as an empty string.
        val payload = mapOf("id_token" to (account.idToken ?: ""), "email" to (account.email ?: ""), "name" to (account.displayName ?: ""))
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { NetworkModule.apiService.authenticateWithGoogle(payload) }
                val u = res.user
                // A refusal leaves prefs untouched, so the app stays in guest mode.
                if (!res.success || u == null) {
                    Toast.makeText(this@MainActivity, res.error ?: "Sign-in was refused", Toast.LENGTH_LONG).show()
                    return@launch
                }
                // The profile is cached in prefs only after the server reports success with a
                // user.
                prefs.edit()
                    .putInt("user_id", u.id)
                    .putString("user_name", u.name.orEmpty())
                    .putString("user_mobile", u.mobile.orEmpty())
                    .putString("user_gmail", u.gmail.orEmpty().ifEmpty { account.email.orEmpty() })
                    .putString("user_branch", u.branch.orEmpty())
                    .putString("user_exam_target", u.examTarget.orEmpty())
                    .putInt("is_profile_complete", u.isProfileComplete)
                    .apply()
                // Must follow the prefs write, because loadDashboard reads user_id from prefs; the
                // profile screen then opens on top if the server asks for one.
                loadDashboard()
                if (res.needsProfile) openProfileSetup()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Toast.makeText(this@MainActivity, "Sign-in error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // In-app update
    private fun checkForAppUpdate() {
        lifecycleScope.launch {
            try {
                // The reply is read off the main thread and parsed as JSON; a parse or network
                // failure ends in the silent catch.
                val obj = JSONObject(withContext(Dispatchers.IO) { readAppUpdateResponse() })
                val own = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                val apkUrl = obj.optString("apk_url")
                // The opt getters give false, 0 or "" for missing keys, so an incomplete reply
                // shows nothing. Example: an installed code of 12 and a server code of 13 offers
                // the update, while 12 does not.
                if (obj.optBoolean("success") && obj.optInt("version_code") > own && apkUrl.isNotEmpty()) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Update available 🚀")
                        .setMessage("Version ${obj.optString("version_name")} is ready to install.")
                        .setPositiveButton("Update Now") { _, _ -> startUpdateDownload(apkUrl) }
                        .setNegativeButton("Later", null)
                        .show()
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Update checks fail silently: the dashboard works without them.
            }
        }
    }

    private fun startUpdateDownload(apkUrl: String) {
        val ll = LinearLayout(this)
        ll.orientation = LinearLayout.VERTICAL
        ll.setPadding(dp(22), dp(16), dp(22), dp(8))
        // A horizontal bar running from 0 to 100.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        bar.max = 100
        val tv = text("Starting download…", 12f, "#64748B")
        ll.addView(bar, matchWrap(0))
        ll.addView(tv, matchWrap(8))
        // Not cancelable, so a back press cannot dismiss it while the download runs.
        val dialog = AlertDialog.Builder(this).setTitle("Downloading update").setView(ll).setCancelable(false).create()
        dialog.show()
        // The dialog, bar and text go to downloadApk, which runs on an IO coroutine.
        lifecycleScope.launch(Dispatchers.IO) { downloadApk(apkUrl, dialog, bar, tv) }
    }

    /**
     * Opens a downloaded APK through the same FileProvider path as offline PDFs, with the
     * package-archive MIME type.
     */
    fun launchPackageInstaller(file: File) = viewFile(file, "application/vnd.android.package-archive")

    /** Hands a file of the app's to the app that views its type, through the FileProvider. */
    private fun viewFile(file: File, type: String) {
        try {
            // The authority is the package name plus ".fileprovider". getUriForFile throws for a
            // file outside the provider's paths, and startActivity throws when no app handles the
            // type; the catch turns both into a toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val view = Intent(Intent.ACTION_VIEW)
            view.setDataAndType(uri, type)
            // Without this grant the receiving app could not read the content URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(view)
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to open ${file.name}: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to pick out the sign-in result.
         */
        private const val RC_SIGN_IN = 9001

        /** Tab handler: index 0 lists all courses, 1 the student's own; count is the number of courses. */
        fun populateCoursesTab(layout: LinearLayout, allTab: TextView, myTab: TextView, activity: MainActivity, index: Int, count: Int) {
            // Saved first, so the next render reopens this tab.
            activity.selectedTab = index
            listOf(allTab, myTab).forEachIndexed { i, tab ->
                val active = i == index
                // The active tab gets the surface background and the accent colour; the other gets
                // no background and secondary text.
                tab.background = if (active) activity.box(activity.colorSurface, 8) else null
                tab.setTextColor(Color.parseColor(if (active) "#10B981" else activity.colorTextSecondary))
            }
            // Cleared on each call so repeated taps never stack cards.
            layout.removeAllViews()
            // My Courses holds enrolments and pending payment requests alike.
            val shown = if (index == 0) activity.courses else activity.courses.filter { it.isEnrolled || it.hasPendingRequest }
            // Example: a count of 0 shows "No courses are published yet". With courses present but
            // none of the student's own, a signed-in user gets the explore hint and a guest the
            // sign-in hint.
            if (count == 0 || shown.isEmpty()) {
                val empty = when {
                    count == 0 -> "No courses are published yet."
                    activity.userId > 0 -> "You have not enrolled in a course yet. Explore All Courses."
                    else -> "Sign in to see your courses."
                }
                layout.addView(activity.text(empty, 12.5f, activity.colorTextSecondary).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, activity.dp(24), 0, activity.dp(24))
                }, activity.matchWrap(8))
            }
            shown.forEachIndexed { pos, c -> layout.addView(activity.courseCard(c, pos), activity.matchWrap(10)) }
        }

        /** Card click: opens the course's workspace when the card is enabled. */
        fun openCourseCard(activity: MainActivity, courseId: Int, title: String, enabled: Boolean, position: Int) {
            // A disabled card only shows a toast and starts nothing.
            if (!enabled) {
                Toast.makeText(activity, "$title is coming soon", Toast.LENGTH_SHORT).show()
                return
            }
            // The workspace receives the course id, title and theme as extras.
            val i = Intent(activity, CourseWorkspaceActivity::class.java)
            i.putExtra("EXTRA_EXAM_ID", courseId)
            i.putExtra("EXTRA_EXAM_TITLE", title)
            i.putExtra("EXTRA_IS_DARK_THEME", activity.isDarkTheme)
            activity.startActivity(i)
        }
    }
}
