/*
 * Builds, entirely in code, a one-time profile setup screen, sends the completed profile to the
 * backend, and routes the user back to MainActivity. onCreate loads the cached session from
 * SharedPreferences and the launching intent, then renderSetupScreen assembles the view tree and
 * wires two actions. Saving validates the fields, posts JSON from a worker thread, and hands the
 * result back through a main-looper Handler, which writes the new values to the same preferences
 * only on success. Signing out clears the session keys and passes a logout flag to MainActivity;
 * both paths finish this activity.
 */
package `in`.co.selvonex.app.ui

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import `in`.co.selvonex.app.data.NetworkModule

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Holds the cached profile in plain fields read once in onCreate, so the form shows whatever was
 * stored when the activity was created.
 */
class ProfileSetupActivity : AppCompatActivity() {

    /**
     * Chosen in onCreate before any view is built, because every colour getter below reads it at
     * call time.
     */
    private var isDarkTheme = false
    /**
     * Read once when the activity is constructed; the save request appends its script path to this
     * value.
     */
    private val BASE_URL = NetworkModule.baseUrl
    /**
     * Bound to the main looper so the worker thread's results can touch views, show toasts and
     * start activities on the UI thread.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private lateinit var prefs: SharedPreferences

    /**
     * Zero means no stored id; it is still sent as-is in the save payload.
     */
    private var userId = 0
    private var userName = ""
    private var userMobile = ""
    private var userGmail = ""
    private var userBranch = ""
    private var userExamTarget = ""

    /**
     * The branch spinner shows this fixed list, and the saved branch is always one of these exact
     * strings.
     */
    private val branchOptions = arrayOf(
        "Electronics & Communication (EC)",
        "Electrical Engineering (EE)",
        "Instrumentation & Control (IC)",
        "Computer Engineering / IT",
        "Mechanical Engineering",
        "Civil Engineering",
        "Other Engineering / Science"
    )

    /**
     * Default exam choices. onCreate replaces them only with a non-empty list from the intent, so
     * the target spinner always has at least one entry and a valid selected position.
     */
    private var dynamicActiveExamsList = arrayListOf(
        "All Technical Competitive Exams",
        "GSSSB Junior Industry Inspector",
        "Wireless Police Sub-Inspector (WPSI)",
        "SSC JE (Electronics / Telecom)",
        "SSC Scientific Assistant (IMD)",
        "GPSC Assistant Engineer (EC/EE)"
    )

    /**
     * Each colour getter returns a hex string for Color.parseColor, picking the dark or light
     * variant from isDarkTheme.
     */
    private fun getColorBg() = if (isDarkTheme) "#090D16" else "#F8FAFC"
    private fun getColorSurface() = if (isDarkTheme) "#0F172A" else "#FFFFFF"
    private fun getColorCardElevated() = if (isDarkTheme) "#1E293B" else "#F1F5F9"
    private fun getColorBorder() = if (isDarkTheme) "#1E293B" else "#E2E8F0"
    private fun getColorTextPrimary() = if (isDarkTheme) "#FFFFFF" else "#0F172A"
    private fun getColorTextSecondary() = if (isDarkTheme) "#94A3B8" else "#64748B"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and screen recording of this window, and keeps it out of
        // the recent-apps thumbnail.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        // Preferences must be loaded before isDarkTheme, because the stored theme is the fallback
        // when the intent carries no theme extra.
        prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        // The intent extra wins; the stored flag is read only as the default when the extra is
        // absent.
        isDarkTheme = intent.getBooleanExtra("EXTRA_IS_DARK_THEME", prefs.getBoolean("is_dark_theme", false))
        // A null or empty list keeps the defaults, which rules out an empty spinner.
        val extras = intent.getStringArrayListExtra("EXTRA_ACTIVE_EXAMS")
        if (!extras.isNullOrEmpty()) {
            dynamicActiveExamsList = extras
        }

        // Missing keys give 0 or empty strings, and the elvis operators turn a null string into an
        // empty one, so the fields below are never null.
        userId = prefs.getInt("user_id", 0)
        userName = prefs.getString("user_name", "") ?: ""
        userMobile = prefs.getString("user_mobile", "") ?: ""
        userGmail = prefs.getString("user_gmail", "") ?: ""
        userBranch = prefs.getString("user_branch", "") ?: ""
        userExamTarget = prefs.getString("user_exam_target", "") ?: ""

        // The status bar takes the surface colour; light status bar icons are asked for only on
        // the light theme so they stay readable.
        window.statusBarColor = Color.parseColor(getColorSurface())
        val wic = WindowInsetsControllerCompat(window, window.decorView)
        wic.isAppearanceLightStatusBars = !isDarkTheme

        renderSetupScreen()
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. At density 2.75,
     * dp(18) is 49.5, which becomes 49.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Returns a new rounded rectangle on each call, so views never share one drawable instance.
     * The border is drawn only when strokeHex is given.
     */
    private fun box(bgHex: String, radiusDp: Int = 12, strokeHex: String? = null, strokeWidthDp: Int = 1): GradientDrawable {
        val gd = GradientDrawable()
        gd.cornerRadius = dp(radiusDp).toFloat()
        gd.setColor(Color.parseColor(bgHex))
        if (strokeHex != null) gd.setStroke(dp(strokeWidthDp), Color.parseColor(strokeHex))
        return gd
    }

    /**
     * Builds the view hierarchy root frame, scroll view, padded column and card, fills the card
     * top to bottom, then calls setContentView once at the end.
     */
    private fun renderSetupScreen() {
        val rootFrame = FrameLayout(this)
        rootFrame.setBackgroundColor(Color.parseColor(getColorBg()))
        rootFrame.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val scrollView = ScrollView(this)
        // fillViewport stretches the content to at least the screen height when the form is
        // shorter than the screen.
        scrollView.isFillViewport = true

        val contentLl = LinearLayout(this)
        contentLl.orientation = LinearLayout.VERTICAL
        contentLl.setPadding(dp(18), dp(20), dp(18), dp(36))

        // Card
        val modalCardLl = LinearLayout(this)
        modalCardLl.orientation = LinearLayout.VERTICAL
        modalCardLl.background = box(getColorSurface(), 18, getColorBorder())
        modalCardLl.setPadding(dp(22), dp(22), dp(22), dp(24))
        modalCardLl.elevation = dp(4).toFloat()

        // Header
        val headerTv = TextView(this)
        headerTv.text = "Complete Your Profile 📋"
        headerTv.textSize = 20f
        headerTv.setTypeface(null, Typeface.BOLD)
        headerTv.setTextColor(Color.parseColor(getColorTextPrimary()))
        modalCardLl.addView(headerTv)

        val introTv = TextView(this)
        introTv.text = "Access to course materials, PDF watermarking, and CBT test simulator will unlock immediately after completing this one-time setup."
        introTv.textSize = 12.5f
        introTv.setTextColor(Color.parseColor(getColorTextSecondary()))
        introTv.setPadding(0, dp(4), 0, dp(14))
        modalCardLl.addView(introTv)

        // Warning Banner
        val warnBannerLl = LinearLayout(this)
        warnBannerLl.orientation = LinearLayout.VERTICAL
        warnBannerLl.background = box("#451A03", 10, "#D97706", 1)
        warnBannerLl.setPadding(dp(14), dp(12), dp(14), dp(12))

        val wTitleTv = TextView(this)
        wTitleTv.text = "⚠️ MANDATORY REQUIREMENT"
        wTitleTv.textSize = 10.5f
        wTitleTv.setTypeface(null, Typeface.BOLD)
        wTitleTv.setTextColor(Color.parseColor("#F59E0B"))
        wTitleTv.letterSpacing = 0.05f
        warnBannerLl.addView(wTitleTv)

        val wBodyTv = TextView(this)
        wBodyTv.text = "1. You must enter your active WhatsApp mobile number only.\n2. Once saved, your Mobile Number and Email ID CANNOT be changed as they are permanently locked for identity verification and anti-piracy watermarking."
        wBodyTv.textSize = 11.5f
        wBodyTv.setTextColor(Color.parseColor("#FDE68A"))
        wBodyTv.setPadding(0, dp(4), 0, 0)
        wBodyTv.setLineSpacing(dp(2).toFloat(), 1.0f)
        warnBannerLl.addView(wBodyTv)

        modalCardLl.addView(warnBannerLl, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(18)
        })

        // Show Read-Only Gmail Text block
        val gmailLabelTv = TextView(this)
        gmailLabelTv.text = "Registered Email Address 🔒 (Permanent)"
        gmailLabelTv.textSize = 11.5f
        gmailLabelTv.setTextColor(Color.parseColor("#38BDF8"))
        gmailLabelTv.setTypeface(null, Typeface.BOLD)
        gmailLabelTv.setPadding(0, 0, 0, dp(4))
        modalCardLl.addView(gmailLabelTv)

        val gmailEt = EditText(this)
        // Shows a placeholder when no email is stored. The disabled field cannot be edited and its
        // text is never read back or sent.
        gmailEt.setText(if (userGmail.isNotEmpty()) userGmail else "Registered Account")
        gmailEt.isEnabled = false
        gmailEt.setTextColor(Color.parseColor(getColorTextSecondary()))
        gmailEt.background = box(getColorCardElevated(), 8, getColorBorder())
        gmailEt.setPadding(dp(12), dp(10), dp(12), dp(10))
        modalCardLl.addView(gmailEt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(14)
        })

        // Input: Full Name
        val nameLabelTv = TextView(this)
        nameLabelTv.text = "Candidate Full Name"
        nameLabelTv.textSize = 11.5f
        nameLabelTv.setTextColor(Color.parseColor("#38BDF8"))
        nameLabelTv.setTypeface(null, Typeface.BOLD)
        nameLabelTv.setPadding(0, 0, 0, dp(4))
        modalCardLl.addView(nameLabelTv)

        val nameEt = EditText(this)
        nameEt.hint = "Full Name"
        nameEt.setText(userName)
        nameEt.setTextColor(Color.parseColor(getColorTextPrimary()))
        nameEt.setHintTextColor(Color.parseColor(getColorTextSecondary()))
        nameEt.background = box(getColorCardElevated(), 8, getColorBorder())
        nameEt.setPadding(dp(12), dp(10), dp(12), dp(10))
        modalCardLl.addView(nameEt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(14)
        })

        // Input: Mobile Number
        val isMobileLocked = userMobile.replace("\\D".toRegex(), "").length == 10
        val mobileLabelTv = TextView(this)
        mobileLabelTv.text = if (isMobileLocked) "WhatsApp Number 🔒 (Permanent)" else "Active WhatsApp Number (10 Digits Only)"
        mobileLabelTv.textSize = 11.5f
        mobileLabelTv.setTextColor(Color.parseColor("#38BDF8"))
        mobileLabelTv.setTypeface(null, Typeface.BOLD)
        mobileLabelTv.setPadding(0, 0, 0, dp(4))
        modalCardLl.addView(mobileLabelTv)

        val mobileEt = EditText(this)
        mobileEt.hint = "10-Digit WhatsApp Mobile Number"
        mobileEt.setText(userMobile)
        mobileEt.inputType = android.text.InputType.TYPE_CLASS_PHONE
        // A locked number is disabled and dimmed, and the save handler ignores this field's text
        // in that case.
        if (isMobileLocked) {
            mobileEt.isEnabled = false
            mobileEt.setTextColor(Color.parseColor(getColorTextSecondary()))
            mobileEt.background = box(getColorCardElevated(), 8, getColorBorder())
        } else {
            mobileEt.setTextColor(Color.parseColor(getColorTextPrimary()))
            mobileEt.setHintTextColor(Color.parseColor(getColorTextSecondary()))
            mobileEt.background = box(getColorCardElevated(), 8, getColorBorder())
        }
        mobileEt.setPadding(dp(12), dp(10), dp(12), dp(10))
        modalCardLl.addView(mobileEt, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(14)
        })

        // Branch Spinner
        val branchLabelTv = TextView(this)
        branchLabelTv.text = "Engineering Stream / Branch"
        branchLabelTv.textSize = 11.5f
        branchLabelTv.setTextColor(Color.parseColor("#38BDF8"))
        branchLabelTv.setTypeface(null, Typeface.BOLD)
        branchLabelTv.setPadding(0, 0, 0, dp(4))
        modalCardLl.addView(branchLabelTv)

        val branchSp = Spinner(this)
        branchSp.background = box(getColorCardElevated(), 8, getColorBorder())
        branchSp.setPadding(dp(8), dp(8), dp(8), dp(8))
        val bAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, branchOptions)
        branchSp.adapter = bAdapter

        // Preselects the stored branch. The first option that equals it or contains it, ignoring
        // case, wins. An empty stored value is contained in every string, so it matches index 0.
        var selectedBranchIdx = -1
        for (i in branchOptions.indices) {
            val b = branchOptions[i]
            if (b.equals(userBranch, ignoreCase = true) || b.contains(userBranch, ignoreCase = true)) {
                selectedBranchIdx = i
                break
            }
        }
        // With no match, the spinner keeps its default first entry.
        if (selectedBranchIdx != -1) branchSp.setSelection(selectedBranchIdx)
        modalCardLl.addView(branchSp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(14)
        })

        // Exam Target Spinner
        val targetLabelTv = TextView(this)
        targetLabelTv.text = "Target Examination"
        targetLabelTv.textSize = 11.5f
        targetLabelTv.setTextColor(Color.parseColor("#38BDF8"))
        targetLabelTv.setTypeface(null, Typeface.BOLD)
        targetLabelTv.setPadding(0, 0, 0, dp(4))
        modalCardLl.addView(targetLabelTv)

        val targetSp = Spinner(this)
        targetSp.background = box(getColorCardElevated(), 8, getColorBorder())
        targetSp.setPadding(dp(8), dp(8), dp(8), dp(8))
        val tAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, dynamicActiveExamsList)
        targetSp.adapter = tAdapter

        var selectedTargetIdx = -1
        for (i in dynamicActiveExamsList.indices) {
            val t = dynamicActiveExamsList[i]
            // Uses the same first-match rule as the branch, so a short stored target can select
            // the first longer title that contains it.
            if (t.equals(userExamTarget, ignoreCase = true) || t.contains(userExamTarget, ignoreCase = true)) {
                selectedTargetIdx = i
                break
            }
        }
        if (selectedTargetIdx != -1) targetSp.setSelection(selectedTargetIdx)
        modalCardLl.addView(targetSp, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = dp(20)
        })

        // Save Profile Button
        val saveBtn = TextView(this)
        saveBtn.text = "Save Profile & Unlock Portal →"
        saveBtn.textSize = 14f
        saveBtn.setTypeface(null, Typeface.BOLD)
        saveBtn.setTextColor(Color.WHITE)
        saveBtn.gravity = Gravity.CENTER
        saveBtn.background = box("#10B981", 10)
        saveBtn.setPadding(dp(16), dp(12), dp(16), dp(12))
        // All values are read when the button is tapped, not when the form is built.
        saveBtn.setOnClickListener {
            val finalName = nameEt.text.toString().trim()
            // Digits are stripped from either source before the length check. "12345 67890" typed
            // in becomes "1234567890" and passes.
            val finalMobile = if (isMobileLocked) userMobile.replace("\\D".toRegex(), "") else mobileEt.text.toString().replace("\\D".toRegex(), "")
            // Both spinners always have a selected position, because their lists are never empty.
            val finalBranch = branchOptions[branchSp.selectedItemPosition]
            val finalTarget = dynamicActiveExamsList[targetSp.selectedItemPosition]

            // Validation stops the handler early, showing a toast and sending no request.
            if (finalName.isEmpty()) {
                Toast.makeText(this@ProfileSetupActivity, "Please enter your full name", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (finalMobile.length != 10) {
                Toast.makeText(this@ProfileSetupActivity, "Please enter a valid 10-digit WhatsApp mobile number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The request runs on a new thread because Android rejects network calls on the main
            // thread. A second tap before the reply starts a second, independent request.
            Thread {
                try {
                    val payload = JSONObject()
                        .put("user_id", userId)
                        .put("name", finalName)
                        .put("mobile", finalMobile)
                        .put("branch", finalBranch)
                        .put("exam_target", finalTarget)
                        .toString()

                    // The action is passed as a query parameter, and the profile goes in the JSON
                    // body.
                    val endpointUrl = URL("$BASE_URL/mobile_api.php?action=complete_profile")
                    val connection = endpointUrl.openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")

                    // Closing the writer flushes the body before the response is requested.
                    OutputStreamWriter(connection.outputStream).use { writer ->
                        writer.write(payload)
                    }

                    // Reading inputStream throws for HTTP error status codes, so server errors end
                    // up in the catch block below. The connection is disconnected whether the read
                    // succeeds or fails.
                    val responseStr = try {
                        BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
                    } finally {
                        connection.disconnect()
                    }
                    // A response that is not valid JSON throws here, and the catch block reports
                    // it.
                    val resObj = JSONObject(responseStr)

                    // The parsed result crosses back to the main thread, because toasts,
                    // preferences edits tied to the UI and startActivity all belong there.
                    uiHandler.post {
                        if (resObj.optBoolean("success")) {
                            // Local preferences change only after the server reports success, so a
                            // failed save leaves the cached profile untouched. The stored email
                            // and user id are not rewritten here.
                            prefs.edit()
                                .putString("user_name", finalName)
                                .putString("user_mobile", finalMobile)
                                .putString("user_branch", finalBranch)
                                .putString("user_exam_target", finalTarget)
                                .putInt("is_profile_complete", 1)
                                .apply()

                            Toast.makeText(this@ProfileSetupActivity, "Profile verified! Portal unlocked 🎉", Toast.LENGTH_SHORT).show()

                            val intent = Intent(this@ProfileSetupActivity, MainActivity::class.java)
                            // CLEAR_TOP with SINGLE_TOP removes activities above an existing
                            // MainActivity and hands it this intent, instead of stacking a new
                            // copy.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            startActivity(intent)
                            // finish removes this screen, so Back does not return to the setup
                            // form.
                            finish()
                        } else {
                            // Shows the server's error text, or a generic message when the
                            // response has no error field.
                            Toast.makeText(this@ProfileSetupActivity, resObj.optString("error", "Update failed"), Toast.LENGTH_LONG).show()
                        }
                    }
                } catch (e: Exception) {
                    // Network, HTTP and parsing failures all arrive here and are reported through
                    // the main thread with the exception message.
                    uiHandler.post {
                        Toast.makeText(this@ProfileSetupActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }.start()
        }
        modalCardLl.addView(saveBtn)

        // Sign Out option
        val logoutBtn = TextView(this)
        logoutBtn.text = "Sign Out Account"
        logoutBtn.textSize = 13f
        logoutBtn.setTypeface(null, Typeface.BOLD)
        logoutBtn.setTextColor(Color.parseColor(getColorTextSecondary()))
        logoutBtn.gravity = Gravity.CENTER
        logoutBtn.background = box(getColorCardElevated(), 10)
        logoutBtn.setPadding(dp(16), dp(10), dp(16), dp(10))
        // Sign-out runs entirely on the main thread and does not wait for Google to confirm.
        logoutBtn.setOnClickListener {
            // Google sign-out is built with default options. Its task result is not observed, and
            // any exception is swallowed so the local sign-out always continues.
            val gsoLogout = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()
            try {
                GoogleSignIn.getClient(this@ProfileSetupActivity, gsoLogout).signOut()
            } catch (e: Exception) {}

            // Removes every session and profile key, but leaves the theme preference in place.
            prefs.edit()
                .remove("user_id")
                .remove("user_name")
                .remove("user_mobile")
                .remove("user_gmail")
                .remove("user_branch")
                .remove("user_exam_target")
                .remove("is_profile_complete")
                .apply()

            val intent = Intent(this@ProfileSetupActivity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // The ACTION_LOGOUT extra tells MainActivity that this launch comes from a sign-out.
            intent.putExtra("ACTION_LOGOUT", true)
            startActivity(intent)
            finish()
        }
        modalCardLl.addView(logoutBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(10)
        })

        contentLl.addView(modalCardLl)
        scrollView.addView(contentLl)
        rootFrame.addView(scrollView)
        // setContentView is called only after the whole tree is built, so the screen appears fully
        // assembled.
        setContentView(rootFrame)

        // Pads only the top of the root by the system-bar inset so content starts below the status
        // bar. The insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootFrame) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, systemBars.top, 0, 0)
            insets
        }
    }
}
