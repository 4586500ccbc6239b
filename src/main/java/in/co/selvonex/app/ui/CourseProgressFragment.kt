/*
 * Builds the course progress screen in code and fills it from a per-user, per-exam performance
 * report fetched over HTTP. onCreateView makes a fixed frame holding a scroll view with one
 * vertical container and a centered loader. loadProgressData runs after the view is created and
 * again on every resume; it clears the container and draws a sign-in card, an error card with
 * retry, or the full report. Everything reads theme colors and ids from the hosting
 * CourseWorkspaceActivity, and each render step ends silently when the fragment is not attached to
 * that activity.
 */
package `in`.co.selvonex.app.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import `in`.co.selvonex.app.data.NetworkModule
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CourseProgressFragment : Fragment() {

    /**
     * Assigned in onCreateView and reassigned whenever the view is recreated; the render methods
     * all write into contentContainer, so none of them may run before onCreateView.
     */
    private lateinit var nestedScroll: NestedScrollView
    private lateinit var contentContainer: LinearLayout
    private lateinit var progressLoader: ProgressBar

    /**
     * Read once, when the fragment instance is constructed, and reused for every request it makes.
     */
    private val BASE_URL = NetworkModule.baseUrl

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If the fragment is hosted elsewhere, the page falls back to a fixed dark background and
        // no theme colors are read.
        val act = activity as? CourseWorkspaceActivity
        val pageBg = act?.colorBg ?: "#060913"

        val rootFrame = FrameLayout(requireContext())
        rootFrame.setBackgroundColor(Color.parseColor(pageBg))
        rootFrame.layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        nestedScroll = NestedScrollView(requireContext())
        // Stretches the single child to the viewport height so short content such as one error
        // card still fills the screen.
        nestedScroll.isFillViewport = true
        nestedScroll.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)

        contentContainer = LinearLayout(requireContext())
        contentContainer.orientation = LinearLayout.VERTICAL
        contentContainer.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        contentContainer.setPadding(dp(14), dp(12), dp(14), dp(36))

        nestedScroll.addView(contentContainer)
        rootFrame.addView(nestedScroll)

        // Added after the scroll view, so the frame draws it on top of the content, centered; it
        // starts hidden and is shown only while a fetch is running.
        progressLoader = ProgressBar(requireContext())
        progressLoader.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER)
        progressLoader.visibility = View.GONE
        rootFrame.addView(progressLoader)

        return rootFrame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first load starts once the views exist, because loadProgressData writes to the
        // lateinit view fields.
        loadProgressData()
    }

    override fun onResume() {
        super.onResume()
        val act = activity as? CourseWorkspaceActivity
        act?.let {
            // colorBg is read again on each resume, so the root follows the host's current value;
            // cards built earlier keep their old colors until the reload below rebuilds them.
            view?.setBackgroundColor(Color.parseColor(it.colorBg))
        }
        loadProgressData()
    }

    /**
     * Truncates rather than rounds: at density 2.75, dp(7) is 19.25 and becomes 19 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Builds a rounded, filled shape and adds a border only when strokeHex is given.
     * Color.parseColor throws on a malformed hex string, so every color passed here must be a
     * valid color string.
     */
    private fun box(bgHex: String, radiusDp: Int = 12, strokeHex: String? = null, strokeWidthDp: Int = 1): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(radiusDp).toFloat()
            setColor(Color.parseColor(bgHex))
            if (strokeHex != null) setStroke(dp(strokeWidthDp), Color.parseColor(strokeHex))
        }
    }

    private fun loadProgressData() {
        // Returns without touching the views when the host is not a CourseWorkspaceActivity,
        // leaving whatever is already shown.
        val act = activity as? CourseWorkspaceActivity ?: return

        // 1. Guest state check
        if (act.userId <= 0) {
            progressLoader.visibility = View.GONE
            contentContainer.removeAllViews()

            val guestCard = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = box(act.colorCard, 14, act.colorBorder, 1)
                setPadding(dp(22), dp(32), dp(22), dp(32))
                val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                params.topMargin = dp(20)
                layoutParams = params
            }

            // Emoji / Icon
            guestCard.addView(TextView(requireContext()).apply {
                text = "👤"
                textSize = 34f
                gravity = Gravity.CENTER
            })

            guestCard.addView(TextView(requireContext()).apply {
                text = "Candidate Sign-In Required"
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor(act.colorTextPrimary))
                gravity = Gravity.CENTER
                setPadding(0, dp(8), 0, dp(4))
            })

            guestCard.addView(TextView(requireContext()).apply {
                text = "Sign in to record your CBT test submissions, calculate your overall accuracy, and unlock live rank cards."
                textSize = 12f
                setTextColor(Color.parseColor(act.colorTextSecondary))
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(16))
            })

            guestCard.addView(TextView(requireContext()).apply {
                text = "Sign In Now ➔"
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = box("#6D28D9", 8)
                setPadding(dp(18), dp(10), dp(18), dp(10))
                gravity = Gravity.CENTER
                // Closes the hosting activity; this fragment opens no sign-in screen of its own.
                setOnClickListener { act.finish() }
            })

            contentContainer.addView(guestCard)
            return
        }

        val eid = act.examId
        // With no valid exam id it returns after the guest check, without clearing the container
        // or showing the loader, so the previous content stays visible.
        if (eid <= 0) return

        progressLoader.visibility = View.VISIBLE

        // The scope belongs to the view lifecycle, so the coroutine is cancelled when the view is
        // destroyed and the view writes after the IO block never reach a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val jsonStr = withContext(Dispatchers.IO) {
                    val timestampVal = System.currentTimeMillis()
                    // The user and exam ids go into the query string. The _t millisecond timestamp
                    // makes every URL unique, which together with the no-cache header and
                    // useCaches=false keeps each load from being served from a cache.
                    val url = URL("$BASE_URL/mobile_api.php?action=course_workspace&user_id=${act.userId}&exam_id=${act.examId}&_t=$timestampVal")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("Cache-Control", "no-cache")
                    conn.useCaches = false
                    // Reads the whole body as UTF-8 and disconnects even if reading throws. A
                    // non-success HTTP status or either 8-second timeout throws here and lands in
                    // the catch below.
                    try { BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() } } finally { conn.disconnect() }
                }

                // From here on, code runs back on the main dispatcher. JSONObject throws on a body
                // that is not JSON, which also leads to the error card.
                progressLoader.visibility = View.GONE
                val root = JSONObject(jsonStr)
                // A missing success key reads as false and produces the generic error card. A
                // missing progress object passes null, which renderProgressReport turns into
                // zeros.
                if (root.optBoolean("success")) {
                    val p = root.optJSONObject("progress")
                    renderProgressReport(p)
                } else {
                    renderErrorRetry("Unable to load performance report")
                }
            } catch (e: Exception) {
                // Cancellation comes from the view being destroyed, so it returns without touching
                // the loader or the container.
                if (e is CancellationException) {
                    return@launch
                }
                progressLoader.visibility = View.GONE
                // Any other failure, including a JSONException thrown while rendering the report,
                // ends here. The exception's message is shown, or the fixed text when it has none.
                renderErrorRetry(e.localizedMessage ?: "Connection error")
            }
        }
    }

    private fun renderErrorRetry(msg: String) {
        val act = activity as? CourseWorkspaceActivity ?: return
        // Each render clears the container first, so repeated loads replace the previous cards
        // instead of stacking them.
        contentContainer.removeAllViews()
        
        val card = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = box(act.colorCard, 12, act.colorBorder, 1)
            setPadding(dp(20), dp(24), dp(20), dp(24))
            val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            params.topMargin = dp(20)
            layoutParams = params
        }
        card.addView(TextView(requireContext()).apply {
            text = "⚠️ $msg"
            textSize = 12.5f
            setTextColor(Color.parseColor(act.colorTextSecondary))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(12))
        })
        card.addView(TextView(requireContext()).apply {
            text = "Tap to Refresh 🔄"
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(if (act.isDarkTheme) "#38BDF8" else "#0284C7"))
            background = box(act.colorCardElevated, 8)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            // Retrying reruns the whole load, including the guest check, with the current ids from
            // the host.
            setOnClickListener { loadProgressData() }
        })
        contentContainer.addView(card)
    }

    private fun renderProgressReport(p: JSONObject?) {
        val act = activity as? CourseWorkspaceActivity ?: return
        contentContainer.removeAllViews()

        // Every field falls back to zero when p is null or the key is missing or not numeric. The
        // test total instead falls back to the host's allTests count, so a report without
        // total_tests still shows, for example, 0 / 12 Tests.
        val compPct = p?.optInt("completion_pct", 0) ?: 0
        val testsComp = p?.optInt("tests_completed", 0) ?: 0
        val testsTot = p?.optInt("total_tests", act.allTests.size) ?: act.allTests.size
        val accPct = p?.optDouble("overall_accuracy", 0.0) ?: 0.0
        val avgSc = p?.optDouble("avg_score", 0.0) ?: 0.0
        val bestSc = p?.optDouble("best_score", 0.0) ?: 0.0
        val attSub = p?.optInt("total_attempts", 0) ?: 0

        // 1. SYLLABUS PROGRESS CARD
        val progCard = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            background = box(act.colorSurface, 14, "#8B5CF6", 1)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            elevation = dp(2).toFloat()
        }

        val topProgRow = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }

        val titleCol = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
        }
        titleCol.addView(TextView(requireContext()).apply {
            text = "SYLLABUS COMPLETION STATUS"
            textSize = 9.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#38BDF8"))
            letterSpacing = 0.06f
        })
        titleCol.addView(TextView(requireContext()).apply {
            text = "$compPct% Completed"
            textSize = 19f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(act.colorTextPrimary))
            setPadding(0, dp(2), 0, 0)
        })
        topProgRow.addView(titleCol)

        topProgRow.addView(TextView(requireContext()).apply {
            text = "$testsComp / $testsTot Tests"
            textSize = 10.5f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#10B981"))
            background = box(if (act.isDarkTheme) "#064E3B" else "#D1FAE5", 6)
            setPadding(dp(8), dp(4), dp(8), dp(4))
        })
        progCard.addView(topProgRow)

        // PROGRESS BAR (Custom progress indicator bar)
        val pBarTrack = FrameLayout(requireContext()).apply {
            // A 99 dp radius is far larger than the 7 dp bar height, so the track and the fill
            // both get fully rounded ends.
            background = box(act.colorCardElevated, 99)
            val barParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(7))
            barParams.topMargin = dp(10)
            layoutParams = barParams
        }
        val pBarFill = ProgressBar(requireContext(), null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progressDrawable = ClipDrawable(box("#10B981", 99), Gravity.START, ClipDrawable.HORIZONTAL) // Emerald green fill, clipped to the level that progress sets below
            // The ProgressBar maps progress over max onto the ClipDrawable's level: 45 gives level
            // 4500 out of 10000, so the left 45 percent of the green shape is drawn. coerceIn
            // turns 130 into 100 and -5 into 0 before that mapping.
            progress = compPct.coerceIn(0, 100)
            layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, dp(7))
        }
        pBarTrack.addView(pBarFill)
        progCard.addView(pBarTrack)

        val progCardParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        progCardParams.bottomMargin = dp(12)
        contentContainer.addView(progCard, progCardParams)

        // 2. STATS GRID (Stats Tiles)
        val statsGrid = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            val gridParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            gridParams.bottomMargin = dp(14)
            layoutParams = gridParams
        }

        val row1 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        }
        // The numbers are Doubles placed directly into the text, so 82.5 shows as 82.5% and a
        // whole 80 shows as 80.0%, with no further rounding or formatting.
        row1.addView(makeStatTile(act, "🎯 Accuracy", "$accPct%", "#10B981"))
        row1.addView(makeStatTile(act, "⚡ Best Score", "$bestSc pts", "#38BDF8"))
        statsGrid.addView(row1)

        val row2 = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            params.topMargin = dp(4)
            layoutParams = params
        }
        row2.addView(makeStatTile(act, "📊 Avg Score", "$avgSc pts", "#A78BFA"))
        row2.addView(makeStatTile(act, "📝 Submissions", "$attSub Taken", "#F59E0B"))
        statsGrid.addView(row2)

        contentContainer.addView(statsGrid)

        // 3. CBT ATTEMPTS HISTORY LOG CARDS
        contentContainer.addView(TextView(requireContext()).apply {
            text = "CBT ATTEMPT HISTORY"
            textSize = 12f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(act.colorTextPrimary))
            letterSpacing = 0.05f
            setPadding(0, dp(2), 0, dp(8))
        })

        // A null report or a missing or non-array attempts_history is treated as an empty list,
        // which shows the empty-state card and returns before any history rows are built.
        val historyArr = p?.optJSONArray("attempts_history") ?: JSONArray()
        if (historyArr.length() == 0) {
            // Empty Attempt ledger
            val emptyCard = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = box(act.colorCard, 14, act.colorBorder, 1)
                setPadding(dp(20), dp(28), dp(20), dp(28))
                val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                params.topMargin = dp(4)
                layoutParams = params
            }

            emptyCard.addView(TextView(requireContext()).apply {
                text = "🎯"
                textSize = 32f
            })
            emptyCard.addView(TextView(requireContext()).apply {
                text = "No CBT Tests Completed Yet"
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor(act.colorTextPrimary))
                setPadding(0, dp(8), 0, dp(4))
            })
            emptyCard.addView(TextView(requireContext()).apply {
                text = "Take your first CBT mock test to record your score, view detailed step-by-step solutions, and track your ranking."
                textSize = 12f
                setTextColor(Color.parseColor(act.colorTextSecondary))
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, dp(16))
            })
            emptyCard.addView(TextView(requireContext()).apply {
                text = "Launch First CBT Test ➔"
                textSize = 12.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                background = box("#10B981", 8)
                setPadding(dp(18), dp(10), dp(18), dp(10))
                gravity = Gravity.CENTER
                // Asks the host to switch to its tab at index 1.
                setOnClickListener { act.selectTab(1) }
            })
            contentContainer.addView(emptyCard)
            return
        }

        // List completed submissions
        for (i in 0 until historyArr.length()) {
            // getJSONObject throws if an entry is not an object. Because this render runs inside
            // the load's try block, that failure replaces the report with the error card.
            val item = historyArr.getJSONObject(i)
            // Missing ids read as 0. The value is captured per iteration, so each card's click
            // listener opens its own attempt.
            val attId = item.optInt("attempt_id")

            val histCard = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = box(act.colorCard, 12, act.colorBorder, 1)
                elevation = if (act.isDarkTheme) dp(1).toFloat() else dp(2).toFloat()
                setPadding(dp(12), dp(10), dp(12), dp(10))
                setOnClickListener {
                    val intent = Intent(requireContext(), CbtResultActivity::class.java)
                    intent.putExtra("EXTRA_ATTEMPT_ID", attId)
                    startActivity(intent)
                }
            }

            // Details left column
            val detailsCol = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply {
                    setMargins(0, 0, dp(8), 0)
                }
            }
            detailsCol.addView(TextView(requireContext()).apply {
                text = item.optString("test_title")
                textSize = 13.5f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor(act.colorTextPrimary))
                setLineSpacing(dp(2).toFloat(), 1.0f)
            })
            detailsCol.addView(TextView(requireContext()).apply {
                // optDouble without a fallback yields NaN for a missing key, which then appears as
                // NaN in this line.
                text = "Score: ${item.optDouble("score")} pts • Accuracy: ${item.optDouble("accuracy")}%"
                textSize = 11f
                setTextColor(Color.parseColor(act.colorTextSecondary))
                setPadding(0, dp(2), 0, 0)
            })
            histCard.addView(detailsCol)

            // View details indicator button
            histCard.addView(TextView(requireContext()).apply {
                text = "Solutions ❯"
                textSize = 11f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.parseColor(if (act.isDarkTheme) "#38BDF8" else "#0284C7"))
                background = box(act.colorCardElevated, 6)
                setPadding(dp(9), dp(5), dp(9), dp(5))
            })

            val hParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            hParams.bottomMargin = dp(8)
            contentContainer.addView(histCard, hParams)
        }
    }

    private fun makeStatTile(act: CourseWorkspaceActivity, label: String, value: String, colorHex: String): View {
        val holder = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = box(act.colorCard, 12, act.colorBorder, 1)
            setPadding(dp(10), dp(12), dp(10), dp(12))
            elevation = if (act.isDarkTheme) dp(1).toFloat() else dp(2).toFloat()
            // A zero width with weight 1 lets the two tiles in a row share its width equally, and
            // the 3 dp margins on every side leave a 6 dp gap between them.
            val params = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
            params.setMargins(dp(3), dp(3), dp(3), dp(3))
            layoutParams = params
        }
        holder.addView(TextView(requireContext()).apply {
            text = label
            textSize = 10f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(act.colorTextSecondary))
            gravity = Gravity.CENTER
        })
        holder.addView(TextView(requireContext()).apply {
            text = value
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor(colorHex))
            gravity = Gravity.CENTER
            setPadding(0, dp(3), 0, 0)
        })
        return holder
    }
}
