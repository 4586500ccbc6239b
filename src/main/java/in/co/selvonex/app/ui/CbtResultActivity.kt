package `in`.co.selvonex.app.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import `in`.co.selvonex.app.data.ExamResultPayload
import `in`.co.selvonex.app.data.NetworkModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Result of one CBT attempt: scorecard, leaderboard and solutions. */
class CbtResultActivity : AppCompatActivity() {

    private var isDarkTheme = false
    private var userId = 0
    private var attemptId = 0
    private lateinit var contentLl: LinearLayout

    private fun getColorBg() = if (isDarkTheme) "#090D16" else "#F8FAFC"
    private fun getColorSurface() = if (isDarkTheme) "#0F172A" else "#FFFFFF"
    private fun getColorCard() = if (isDarkTheme) "#111827" else "#FFFFFF"
    private fun getColorCardElevated() = if (isDarkTheme) "#1E293B" else "#F1F5F9"
    private fun getColorBorder() = if (isDarkTheme) "#1E293B" else "#E2E8F0"
    private fun getColorTextPrimary() = if (isDarkTheme) "#FFFFFF" else "#0F172A"
    private fun getColorTextSecondary() = if (isDarkTheme) "#94A3B8" else "#64748B"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        isDarkTheme = intent.getBooleanExtra("EXTRA_IS_DARK_THEME", prefs.getBoolean("is_dark_theme", false))
        userId = prefs.getInt("user_id", 0)
        attemptId = intent.getIntExtra("EXTRA_ATTEMPT_ID", 0)
        window.statusBarColor = Color.parseColor(getColorSurface())
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !isDarkTheme

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.parseColor(getColorBg()))
        contentLl = LinearLayout(this)
        contentLl.orientation = LinearLayout.VERTICAL
        contentLl.setPadding(dp(16), dp(20), dp(16), dp(32))
        scroll.addView(contentLl)
        setContentView(scroll)

        contentLl.addView(text("Loading result…", 14f, getColorTextSecondary()))
        lifecycleScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { NetworkModule.apiService.viewResult(userId, attemptId) }
                // Gson leaves scorecard null on an error answer.
                if (!res.success || res.scorecard == null) showError("This result is not available.") else render(res)
            } catch (e: Exception) {
                showError("Could not load the result: ${e.message}")
            }
        }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun box(bgHex: String, radiusDp: Int = 12, strokeHex: String? = null, strokeWidthDp: Int = 1): GradientDrawable {
        val gd = GradientDrawable()
        gd.cornerRadius = dp(radiusDp).toFloat()
        gd.setColor(Color.parseColor(bgHex))
        if (strokeHex != null) gd.setStroke(dp(strokeWidthDp), Color.parseColor(strokeHex))
        return gd
    }

    private fun text(s: String, size: Float, colorHex: String, bold: Boolean = false) = TextView(this).apply {
        text = s
        textSize = size
        setTextColor(Color.parseColor(colorHex))
        if (bold) setTypeface(null, Typeface.BOLD)
        setPadding(0, dp(2), 0, dp(2))
    }

    private fun card(): LinearLayout {
        val c = LinearLayout(this)
        c.orientation = LinearLayout.VERTICAL
        c.background = box(getColorCard(), 14, getColorBorder())
        c.setPadding(dp(16), dp(14), dp(16), dp(14))
        contentLl.addView(c, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
        return c
    }

    private fun heading(s: String) = contentLl.addView(text(s, 16f, getColorTextPrimary(), true).apply {
        setPadding(0, dp(6), 0, dp(8))
    })

    private fun fmt(f: Float) = if (f % 1f == 0f) f.toInt().toString() else f.toString()

    private fun showError(msg: String) {
        contentLl.removeAllViews()
        contentLl.addView(text(msg, 14f, "#EF4444", true).apply {
            background = box(getColorCardElevated(), 10, getColorBorder())
            setPadding(dp(14), dp(12), dp(14), dp(12))
        })
    }

    private fun render(res: ExamResultPayload) {
        contentLl.removeAllViews()
        val s = res.scorecard
        val sc = card()
        sc.addView(text(s.testTitle ?: "CBT Test", 18f, getColorTextPrimary(), true))
        sc.addView(text("${s.subjectName ?: ""}  •  Attempt #${s.attemptNumber}", 12.5f, getColorTextSecondary()))
        sc.addView(text("Score: ${fmt(s.score)}", 26f, "#10B981", true).apply { setPadding(0, dp(10), 0, dp(6)) })
        val stats = LinearLayout(this)
        stats.orientation = LinearLayout.HORIZONTAL
        listOf(
            "Correct" to "${s.correctCount}" to "#10B981",
            "Wrong" to "${s.wrongCount}" to "#EF4444",
            "Unattempted" to "${s.unattemptedCount}" to getColorTextSecondary()
        ).forEach { (p, color) ->
            stats.addView(text("${p.second}\n${p.first}", 12.5f, color, true).apply {
                gravity = Gravity.CENTER
                background = box(getColorCardElevated(), 10)
                setPadding(dp(6), dp(8), dp(6), dp(8))
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
        }
        sc.addView(stats)
        val t = s.timeTakenSeconds
        sc.addView(text("Time taken: ${t / 60}m ${t % 60}s", 13f, getColorTextPrimary()).apply { setPadding(0, dp(10), 0, 0) })
        sc.addView(text("Rank: ${s.rank} of ${s.totalCandidates}", 13f, "#38BDF8", true))

        heading("🏆 Leaderboard")
        val lb = card()
        val rows = res.leaderboard ?: emptyList()
        if (rows.isEmpty()) lb.addView(text("No ranks yet.", 13f, getColorTextSecondary()))
        rows.forEachIndexed { i, r ->
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, dp(4), 0, dp(4))
            val mine = r.userId == userId
            row.addView(text("#${i + 1}", 13f, "#38BDF8", true), LinearLayout.LayoutParams(dp(40), LayoutParams.WRAP_CONTENT))
            row.addView(text("${r.studentName ?: "Student"}\n${r.branch ?: "-"}", 13f, getColorTextPrimary(), mine),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(text(fmt(r.score), 13f, "#10B981", true))
            lb.addView(row)
        }

        heading("📘 Solutions")
        (res.solutions ?: emptyList()).forEach { q ->
            val c = card()
            c.addView(text("Q${q.questionNo}. ${q.questionEn}", 14f, getColorTextPrimary(), true))
            if (!q.questionGu.isNullOrBlank()) c.addView(text(q.questionGu, 13f, getColorTextSecondary()))
            listOf("A" to q.optionAEn, "B" to q.optionBEn, "C" to q.optionCEn, "D" to q.optionDEn).forEach { (l, o) ->
                val color = when {
                    l.equals(q.correctOption, true) -> "#10B981"
                    l.equals(q.studentAnswer, true) -> "#EF4444"
                    else -> getColorTextPrimary()
                }
                c.addView(text("$l. $o", 13f, color))
            }
            c.addView(text("Correct option: ${q.correctOption}", 13f, "#10B981", true).apply { setPadding(0, dp(6), 0, 0) })
            val ans = q.studentAnswer
            c.addView(text(if (ans.isNullOrBlank()) "Your answer: Not attempted" else "Your answer: $ans", 13f,
                if (ans.isNullOrBlank()) getColorTextSecondary() else if (ans.equals(q.correctOption, true)) "#10B981" else "#EF4444", true))
            if (!q.explanationEn.isNullOrBlank()) {
                c.addView(text("Explanation: ${q.explanationEn}", 12.5f, getColorTextSecondary()).apply {
                    background = box(getColorCardElevated(), 8)
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                })
            }
        }
    }
}
