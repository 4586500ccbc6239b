/*
 * Runs one computer-based test. It loads the test and any saved session, then shows one question
 * at a time, records one option letter per question id, and counts down once a second. The saved
 * session restores answers, visited ids, the review list and the position, and the launching
 * intent may pass the time remaining. Leaving the screen unsubmitted sends the current state as a
 * draft, while running out of time or tapping Submit passes the answers and time taken to
 * submitFinalExam. The views must be built before loading starts, because every loaded or error
 * state writes into the title and body.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson

import `in`.co.selvonex.app.data.CbtExamPayload
import `in`.co.selvonex.app.data.NetworkModule

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/** One CBT test: loads it, shows one question at a time against a countdown, and submits the answers. */
class CbtExamActivity : AppCompatActivity(), ThemePalette {

    /**
     * Read from NetworkModule on every access, so a changed base URL applies at once.
     */
    val BASE_URL: String get() = NetworkModule.baseUrl
    // Context has a hidden getUserId(), so the getter takes another JVM name.
    @get:JvmName("getStudentId")
    var userId = 0
        private set
    /**
     * Comes from EXTRA_TEST_ID and is 0 when the intent lacks it.
     */
    var testId = 0

    override var isDarkTheme = false
    /**
     * Filled once by loadExam. While it is empty, onStop saves no draft and submit does nothing.
     */
    private var questions = listOf<CbtQuestionModel>()
    /**
     * Maps question id to the chosen letter A to D, with at most one letter per question; a new
     * pick replaces the old one. Keys become strings when sent, since JSON object keys are
     * strings.
     */
    private val answers = linkedMapOf<Int, String>()
    /**
     * Ids of every question shown so far: those restored from the session plus each one
     * showQuestion displays.
     */
    private val visited = linkedSetOf<Int>()
    /**
     * Set only from the loaded session and sent back unchanged in drafts; nothing on this screen
     * edits it.
     */
    private var review = listOf<Int>()
    /**
     * Position in questions, kept within 0 to size-1 by the clamp in loadExam and the range check
     * in move.
     */
    private var index = 0
    /**
     * Full test length from the server, 0 when absent; submit uses it to work out the time taken.
     */
    private var durationSecs = 0
    private var secondsLeft = 0
    /**
     * Set when a submit starts, so a second tap or the timer cannot submit twice and onStop does
     * not save a draft over it.
     */
    private var submitting = false
    /**
     * Bound to the main looper, so the ticker runs on the UI thread and can update views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var titleTv: TextView
    private lateinit var timerTv: TextView
    private lateinit var bodyLl: LinearLayout

    private val ticker = object : Runnable {
        override fun run() {
            // Returns without rescheduling once time is gone, so a stray run never goes below zero
            // or submits a second time.
            if (secondsLeft <= 0) return
            secondsLeft--
            showTime()
            // The tick that reaches zero submits. For example, 1 second left becomes 0 and submit
            // runs, and no further tick is posted.
            if (secondsLeft == 0) submit() else handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the screen in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        // An explicit theme extra wins; otherwise the saved preference is used, and false when
        // neither is set.
        isDarkTheme = intent.getBooleanExtra("EXTRA_IS_DARK_THEME", prefs.getBoolean("is_dark_theme", false))
        userId = prefs.getInt("user_id", 0)
        testId = intent.getIntExtra("EXTRA_TEST_ID", 0)
        window.statusBarColor = Color.parseColor(colorSurface)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !isDarkTheme
        // buildScreen must run first: loadExam and showError write into titleTv and bodyLl, which
        // are lateinit.
        buildScreen()
        loadExam()
    }

    /** Leaving the test unsubmitted (Back, or the screen closes) saves it as a draft to resume. */
    override fun onStop() {
        super.onStop()
        // Nothing is saved after a submit has started or when no questions loaded.
        if (submitting || questions.isEmpty()) return
        val body = mapOf("user_id" to userId, "test_id" to testId, "current_q" to index,
            "answers" to answers.mapKeys { it.key.toString() }, "visited" to visited.toList(), "review" to review, "time_remaining" to secondsLeft)
        // The save outlives the screen; a failed save changes nothing else.
        CoroutineScope(Dispatchers.IO).launch { runCatching { NetworkModule.apiService.saveCbtProgress(body) } }
    }

    override fun onDestroy() {
        // Stops pending ticks so the countdown cannot run or submit after the screen is gone.
        handler.removeCallbacks(ticker)
        super.onDestroy()
    }

    /**
     * Builds a tappable, centred, rounded label; the text colour is white unless fgHex is given.
     */
    private fun button(s: String, bgHex: String, fgHex: String = "#FFFFFF", onClick: () -> Unit) =
        text(s, 13f, fgHex, true).apply {
            gravity = Gravity.CENTER
            background = box(bgHex, 10)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setOnClickListener { onClick() }
        }

    /**
     * Builds a fixed header with the title and the timer badge, and a scrolling body below it that
     * takes the remaining height (height 0, weight 1).
     */
    private fun buildScreen() {
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.parseColor(colorBg))

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        header.setBackgroundColor(Color.parseColor(colorSurface))
        header.setPadding(dp(16), dp(12), dp(16), dp(12))
        titleTv = text("Loading test…", 15f, colorTextPrimary, true)
        header.addView(titleTv, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        timerTv = text("", 14f, "#38BDF8", true)
        timerTv.background = box(colorCardElevated, 8)
        timerTv.setPadding(dp(10), dp(4), dp(10), dp(4))
        header.addView(timerTv)
        root.addView(header)

        val scroll = ScrollView(this)
        bodyLl = LinearLayout(this)
        bodyLl.orientation = LinearLayout.VERTICAL
        bodyLl.setPadding(dp(16), dp(16), dp(16), dp(24))
        scroll.addView(bodyLl)
        root.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    /**
     * Fetches on the IO dispatcher, then fills all state on the main thread. Any exception,
     * whether from the network or from parsing, ends in showError with its message.
     */
    private fun loadExam() {
        lifecycleScope.launch {
            try {
                val raw = withContext(Dispatchers.IO) { loadCbtExam(this@CbtExamActivity) }
                val obj = JSONObject(raw)
                // The success flag is read from the raw JSON first, so an error reply shows the
                // server's own message and is never mapped to a payload.
                if (!obj.optBoolean("success")) {
                    showError(obj.optString("error", "Could not load this test"))
                    return@launch
                }
                // Each question's text is copied into CbtQuestionModel with null text turned into
                // empty strings. A number of 0 or less is replaced by its 1-based position; for
                // example, the third question with questionNo 0 becomes 3.
                val payload = Gson().fromJson(raw, CbtExamPayload::class.java)
                // Gson leaves absent keys null whatever the Kotlin types say.
                questions = (payload.questions ?: emptyList()).mapIndexed { i, q ->
                    CbtQuestionModel(q.id, if (q.questionNo > 0) q.questionNo else i + 1, q.questionEn ?: "", q.questionGu ?: "",
                        q.optionAEn ?: "", q.optionBEn ?: "", q.optionCEn ?: "", q.optionDEn ?: "")
                }
                // Only answers for question ids in this test with a non-blank letter are restored.
                // A key that is not a number gives null, matches no question and is dropped before
                // id!! runs.
                payload.session?.answers?.forEach { (k, v) ->
                    val id = k.toIntOrNull()
                    if (questions.any { it.id == id } && !v.isNullOrBlank()) answers[id!!] = v
                }
                payload.session?.visited?.let { visited += it }
                review = payload.session?.review ?: emptyList()
                titleTv.text = payload.test?.title ?: "CBT Test"
                // The saved position is clamped to the list. For example, currentQ 12 with 10
                // questions gives 9, and an empty list gives 0.
                index = (payload.session?.currentQ ?: 0).coerceIn(0, (questions.size - 1).coerceAtLeast(0))
                durationSecs = payload.test?.durationSeconds ?: 0
                // A positive remaining time from the intent resumes a draft; otherwise the full
                // duration is used. For example, with extra 0 and 1800 seconds in the test,
                // secondsLeft is 1800.
                secondsLeft = intent.getIntExtra("EXTRA_TIME_REMAINING", 0).takeIf { it > 0 } ?: durationSecs
                // This check comes after the fields are filled but before showQuestion, which
                // would fail on an empty list.
                if (questions.isEmpty()) {
                    showError("This test has no questions yet")
                    return@launch
                }
                showTime()
                showQuestion()
                // With no time at all, the timer never starts, so the test only ends by tapping
                // Submit.
                if (secondsLeft > 0) handler.postDelayed(ticker, 1000)
            } catch (e: Exception) {
                showError("Error: ${e.message}")
            }
        }
    }

    /**
     * Replaces the body with a single red message card and also shows it as a long toast.
     */
    private fun showError(msg: String) {
        titleTv.text = "CBT Test"
        bodyLl.removeAllViews()
        bodyLl.addView(text(msg, 14f, "#EF4444", true).apply {
            background = box(colorCardElevated, 10, colorBorder)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        })
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    private fun showTime() {
        // Shows minutes and seconds, for example 125 seconds as "⏱ 02:05".
        timerTv.text = "⏱ %02d:%02d".format(secondsLeft / 60, secondsLeft % 60)
        // Turns red under one minute. The colour is never set back, so it stays red.
        if (secondsLeft < 60) timerTv.setTextColor(Color.parseColor("#EF4444"))
    }

    /**
     * Rebuilds the whole body on each call, after marking the current question visited. The chosen
     * option shows in green, and the Previous and Next buttons are only dimmed at the ends; move
     * ignores taps that would leave the list.
     */
    private fun showQuestion() {
        val q = questions[index]
        visited += q.id
        bodyLl.removeAllViews()
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = box(colorSurface, 14, colorBorder)
        card.setPadding(dp(16), dp(16), dp(16), dp(16))
        // The answered count is answers.size, so it counts every question with a letter, not only
        // the one shown.
        card.addView(text("Question ${q.questionNo} of ${questions.size}  •  Answered ${answers.size}", 12f, "#38BDF8", true))
        card.addView(text(q.textEn, 15f, colorTextPrimary, true).apply { setPadding(0, dp(8), 0, 0) })
        // The second text line is added only when it is not empty.
        if (q.textGu.isNotEmpty()) {
            card.addView(text(q.textGu, 14f, colorTextSecondary).apply { setPadding(0, dp(4), 0, 0) })
        }
        listOf("A" to q.optA, "B" to q.optB, "C" to q.optC, "D" to q.optD).forEach { (letter, opt) ->
            val chosen = answers[q.id] == letter
            val optTv = text("$letter.  $opt", 14f, if (chosen) "#FFFFFF" else colorTextPrimary, chosen)
            optTv.tag = "option_$letter"
            optTv.background = if (chosen) box("#10B981", 10) else box(colorCardElevated, 10, colorBorder)
            optTv.setPadding(dp(14), dp(12), dp(14), dp(12))
            optTv.setOnClickListener { choose(letter) }
            card.addView(optTv, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        }
        bodyLl.addView(card)

        val nav = LinearLayout(this)
        nav.orientation = LinearLayout.HORIZONTAL
        // A lambda, so each button gets its own params; the equal weights split the row in half.
        val navLp = { LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(4), 0, dp(4), 0) } }
        nav.addView(button("← Previous", colorCardElevated, colorTextPrimary) { move(-1) }.apply {
            tag = "prev"
            alpha = if (index > 0) 1f else 0.4f
        }, navLp())
        nav.addView(button("Next →", "#38BDF8") { move(1) }.apply {
            tag = "next"
            alpha = if (index < questions.size - 1) 1f else 0.4f
        }, navLp())
        bodyLl.addView(nav, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        bodyLl.addView(button("Submit Test ✓", "#10B981") { submit() }.apply { tag = "submit" },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
    }

    /**
     * Records or replaces the letter for the current question and redraws it. Tapping the chosen
     * letter again keeps it, so this screen cannot clear an answer.
     */
    private fun choose(letter: String) {
        answers[questions[index].id] = letter
        showQuestion()
    }

    /**
     * For example, index 0 with step -1 gives -1, which is outside the indices, so nothing
     * changes.
     */
    private fun move(step: Int) {
        val next = index + step
        if (next in questions.indices) {
            index = next
            showQuestion()
        }
    }

    private fun submit() {
        if (submitting || questions.isEmpty()) return
        submitting = true
        // Time taken is clamped to the test length. For example, 1800 seconds with 1325 left gives
        // 475, and an untimed test gives 0.
        val taken = (durationSecs - secondsLeft).coerceIn(0, durationSecs.coerceAtLeast(0))
        val json = JSONObject()
        answers.forEach { (id, letter) -> json.put(id.toString(), letter) }
        val dialog = AlertDialog.Builder(this)
            .setMessage(if (durationSecs > 0 && secondsLeft == 0) "Time is up! Submitting your answers…" else "Submitting your answers…")
            .setCancelable(false)
            .show()
        // After submitFinalExam returns, submitting stays true only if the screen is finishing, so
        // a submit that did not close the screen can be tried again.
        lifecycleScope.launch {
            submitFinalExam(dialog, this@CbtExamActivity, taken, json)
            submitting = isFinishing // a submitted test has finished its screen
        }
    }
}
