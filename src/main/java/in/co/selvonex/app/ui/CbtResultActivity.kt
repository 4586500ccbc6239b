/*
 * Shows the result of one attempt. The attempt id comes from the intent and the user id from the
 * saved preferences; viewResult runs on the IO dispatcher while a loading line is shown. A failed
 * or incomplete reply clears the page to one error card. A full reply is drawn top to bottom into
 * one vertical list: the scorecard, the leaderboard, and one card per solution.
 */
package `in`.co.selvonex.app.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import `in`.co.selvonex.app.data.ExamResultPayload
import `in`.co.selvonex.app.data.NetworkModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Result of one CBT attempt: scorecard, leaderboard and solutions. */
class CbtResultActivity : AppCompatActivity(), ThemePalette {

    override var isDarkTheme = false
    private var userId = 0
    private var attemptId = 0
    /**
     * The only container on the screen; showError and render both clear it before adding their
     * views.
     */
    private lateinit var contentLl: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        isDarkTheme = intent.getBooleanExtra("EXTRA_IS_DARK_THEME", prefs.getBoolean("is_dark_theme", false))
        userId = prefs.getInt("user_id", 0)
        attemptId = intent.getIntExtra("EXTRA_ATTEMPT_ID", 0)
        window.statusBarColor = Color.parseColor(colorSurface)
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = !isDarkTheme

        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.parseColor(colorBg))
        contentLl = LinearLayout(this)
        contentLl.orientation = LinearLayout.VERTICAL
        contentLl.setPadding(dp(16), dp(20), dp(16), dp(32))
        scroll.addView(contentLl)
        setContentView(scroll)

        contentLl.addView(line("Loading result…", 14f, colorTextSecondary))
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

    /**
     * Text with small vertical padding, used for every line on this screen.
     */
    private fun line(s: String, size: Float, colorHex: String, bold: Boolean = false) =
        text(s, size, colorHex, bold).apply { setPadding(0, dp(2), 0, dp(2)) }

    /**
     * Adds the new card to contentLl before returning it, so cards appear in the order card() is
     * called; callers only fill it.
     */
    private fun card(): LinearLayout {
        val c = LinearLayout(this)
        c.orientation = LinearLayout.VERTICAL
        c.background = box(colorCard, 14, colorBorder)
        c.setPadding(dp(16), dp(14), dp(16), dp(14))
        contentLl.addView(c, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) })
        return c
    }

    private fun heading(s: String) = contentLl.addView(line(s, 16f, colorTextPrimary, true).apply {
        setPadding(0, dp(6), 0, dp(8))
    })

    /**
     * Drops the decimal part only from whole numbers: 12.0 shows as "12", while 12.5 stays "12.5".
     */
    private fun fmt(f: Float) = if (f % 1f == 0f) f.toInt().toString() else f.toString()

    private fun showError(msg: String) {
        contentLl.removeAllViews()
        contentLl.addView(line(msg, 14f, "#EF4444", true).apply {
            background = box(colorCardElevated, 10, colorBorder)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        })
    }

    private fun render(res: ExamResultPayload) {
        contentLl.removeAllViews()
        // Not null here, because onCreate calls render only after checking that scorecard is not
        // null.
        val s = res.scorecard
        val sc = card()
        sc.addView(line(s.testTitle ?: "CBT Test", 18f, colorTextPrimary, true))
        sc.addView(line("${s.subjectName ?: ""}  •  Attempt #${s.attemptNumber}", 12.5f, colorTextSecondary))
        sc.addView(line("Score: ${fmt(s.score)}", 26f, "#10B981", true).apply { setPadding(0, dp(10), 0, dp(6)) })
        val stats = LinearLayout(this)
        stats.orientation = LinearLayout.HORIZONTAL
        // Each entry nests two pairs, (label to count) to colour. It is destructured into p and
        // color, where p.first is the label and p.second is the count.
        listOf(
            "Correct" to "${s.correctCount}" to "#10B981",
            "Wrong" to "${s.wrongCount}" to "#EF4444",
            "Unattempted" to "${s.unattemptedCount}" to colorTextSecondary
        ).forEach { (p, color) ->
            stats.addView(line("${p.second}\n${p.first}", 12.5f, color, true).apply {
                gravity = Gravity.CENTER
                background = box(colorCardElevated, 10)
                setPadding(dp(6), dp(8), dp(6), dp(8))
            }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(3), 0, dp(3), 0) })
        }
        sc.addView(stats)
        val t = s.timeTakenSeconds
        // Splits the seconds into minutes and seconds, for example 475 as "7m 55s".
        sc.addView(line("Time taken: ${t / 60}m ${t % 60}s", 13f, colorTextPrimary).apply { setPadding(0, dp(10), 0, 0) })
        sc.addView(line("Rank: ${s.rank} of ${s.totalCandidates}", 13f, "#38BDF8", true))

        heading("🏆 Leaderboard")
        val lb = card()
        val rows = res.leaderboard ?: emptyList()
        if (rows.isEmpty()) lb.addView(line("No ranks yet.", 13f, colorTextSecondary))
        // The rank shown is the row's position in the list plus one, so the order received decides
        // the numbering.
        rows.forEachIndexed { i, r ->
            val row = LinearLayout(this)
            row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, dp(4), 0, dp(4))
            // The viewer's own row is shown in bold.
            val mine = r.userId == userId
            row.addView(line("#${i + 1}", 13f, "#38BDF8", true), LinearLayout.LayoutParams(dp(40), LayoutParams.WRAP_CONTENT))
            row.addView(line("${r.studentName ?: "Student"}\n${r.branch ?: "-"}", 13f, colorTextPrimary, mine),
                LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            row.addView(line(fmt(r.score), 13f, "#10B981", true))
            lb.addView(row)
        }

        heading("📘 Solutions")
        (res.solutions ?: emptyList()).forEach { q ->
            val c = card()
            c.addView(line("Q${q.questionNo}. ${q.questionEn}", 14f, colorTextPrimary, true))
            if (!q.questionGu.isNullOrBlank()) c.addView(line(q.questionGu, 13f, colorTextSecondary))
            listOf("A" to q.optionAEn, "B" to q.optionBEn, "C" to q.optionCEn, "D" to q.optionDEn).forEach { (l, o) ->
                val color = when {
                    l.equals(q.correctOption, true) -> "#10B981"
                    l.equals(q.studentAnswer, true) -> "#EF4444"
                    else -> colorTextPrimary
                }
                c.addView(line("$l. $o", 13f, color))
            }
            c.addView(line("Correct option: ${q.correctOption}", 13f, "#10B981", true).apply { setPadding(0, dp(6), 0, 0) })
            val ans = q.studentAnswer
            // Grey when there is no answer, green when it matches the correct option ignoring
            // case, and red otherwise.
            c.addView(line(if (ans.isNullOrBlank()) "Your answer: Not attempted" else "Your answer: $ans", 13f,
                if (ans.isNullOrBlank()) colorTextSecondary else if (ans.equals(q.correctOption, true)) "#10B981" else "#EF4444", true))
            // The explanation box is added only when there is explanation text.
            if (!q.explanationEn.isNullOrBlank()) {
                c.addView(line("Explanation: ${q.explanationEn}", 12.5f, colorTextSecondary).apply {
                    background = box(colorCardElevated, 8)
                    setPadding(dp(10), dp(8), dp(10), dp(8))
                })
            }
        }
    }
}
