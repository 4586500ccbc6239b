/*
 * Shows one course. Workspace data and a raw extra-metadata request load in parallel into fields,
 * and both list pages are drawn from those fields. Three tabs are shown: two PageFragments that
 * ask the activity to fill them, and a progress fragment. The screen reloads whenever it restarts,
 * for example after a test or a result screen closes. Other parts of the screen: a drawer that
 * lists subjects, a Buy button that starts a Razorpay order, and payment results that come back
 * through the listener methods. Materials can be downloaded into OfflineVaultManager, and tests
 * open CbtExamActivity or CbtResultActivity.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.google.android.material.tabs.TabLayoutMediator
import com.razorpay.PaymentResultListener

import `in`.co.selvonex.app.data.CbtTestItem
import `in`.co.selvonex.app.data.MaterialItem
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.OfflineVaultManager
import `in`.co.selvonex.app.data.SubjectItem
import `in`.co.selvonex.app.databinding.ActivityCourseWorkspaceBinding

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * As a PaymentResultListener, the activity gets Razorpay checkout results in onPaymentSuccess and
 * onPaymentError.
 */
class CourseWorkspaceActivity : AppCompatActivity(), PaymentResultListener, ThemePalette {

    /** What WorkspaceData lacks: the enrolment's expiry text and the course price in rupees. */
    class WorkspaceExtraMetadata(val expiresAt: String, val price: Int)

    lateinit var binding: ActivityCourseWorkspaceBinding
    @JvmField var userId = 0 // a field: android-all has a hidden Context.getUserId()
    /**
     * From EXTRA_EXAM_ID and 0 when absent. Material downloads are tagged with it.
     */
    var examId = 0
    var examTitle = ""
    val BASE_URL get() = NetworkModule.baseUrl
    override var isDarkTheme = false

    /**
     * Replaced on every successful load; each entry becomes one card on the CBT Tests page.
     */
    var allTests: List<CbtTestItem> = emptyList()
    private var materials: List<MaterialItem> = emptyList()
    /**
     * Decides whether the Buy button shows and whether materials offer Download or show Locked.
     */
    private var hasAccess = false
    /**
     * Holds an empty expiry and price 0 until a load succeeds; with price 0 the Buy button stays
     * hidden.
     */
    private var extra = WorkspaceExtraMetadata("", 0)
    /**
     * When it is not null, both pages show a retry card instead of their lists. A successful load
     * clears it.
     */
    private var loadError: String? = null
    private lateinit var payBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE blocks screenshots and hides the screen in the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val prefs = getSharedPreferences("EasyElectronicsNativeV3", MODE_PRIVATE)
        isDarkTheme = intent.getBooleanExtra("EXTRA_IS_DARK_THEME", prefs.getBoolean("is_dark_theme", false))
        userId = prefs.getInt("user_id", 0)
        examId = intent.getIntExtra("EXTRA_EXAM_ID", 0)
        examTitle = intent.getStringExtra("EXTRA_EXAM_TITLE") ?: ""

        binding = ActivityCourseWorkspaceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.statusBarColor = Color.parseColor(colorSurface)
        binding.root.setBackgroundColor(Color.parseColor(colorBg))
        binding.courseSideDrawer.setBackgroundColor(Color.parseColor(colorSurface))
        binding.drawerExamTitle.setTextColor(Color.parseColor(colorTextPrimary))
        binding.drawerSubjectsRecyclerView.layoutManager = LinearLayoutManager(this)

        val toolbar = binding.workspaceToolbar
        toolbar.setBackgroundColor(Color.parseColor(colorSurface))
        toolbar.setTitleTextColor(Color.parseColor(colorTextPrimary))
        toolbar.title = examTitle
        // The drawer arrow is used as the menu icon. Tapping it or anywhere on the toolbar opens
        // the side drawer.
        toolbar.navigationIcon = DrawerArrowDrawable(this).apply { color = Color.parseColor(colorTextPrimary) }
        toolbar.setNavigationOnClickListener { openDrawer() }
        toolbar.setOnClickListener { openDrawer() }
        payBtn = text("", 12.5f, "#FFFFFF", true).apply {
            background = box("#10B981", 8)
            setPadding(dp(12), dp(6), dp(12), dp(6))
            visibility = View.GONE
            setOnClickListener {
                // The label is captured before it is replaced by the wait text, then passed on
                // with the button.
                val originalText = text.toString()
                isEnabled = false
                text = "Please wait..."
                startRazorpayOrderCreation(this, originalText)
            }
        }
        // Gravity END pins the button to the toolbar's end edge.
        toolbar.addView(payBtn, Toolbar.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END).apply { marginEnd = dp(12) })

        binding.workspaceTabs.setBackgroundColor(Color.parseColor(colorSurface))
        binding.workspaceTabs.setTabTextColors(Color.parseColor(colorTextSecondary), Color.parseColor("#10B981"))
        // Positions 0 and 1 are PageFragments told their page through the "tab" argument, and
        // position 2 is the progress page. The tab titles below follow the same order.
        binding.workspaceViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 3
            override fun createFragment(position: Int): Fragment =
                if (position == 2) CourseProgressFragment() else PageFragment().apply { arguments = Bundle().apply { putInt("tab", position) } }
        }
        TabLayoutMediator(binding.workspaceTabs, binding.workspaceViewPager) { tab, pos ->
            tab.text = arrayOf("Materials", "CBT Tests", "Progress")[pos]
        }.attach()

        loadWorkspace()
    }

    override fun onRestart() {
        super.onRestart()
        loadWorkspace() // back from a test or its result: attempts and drafts may have changed
    }

    private fun openDrawer() = binding.courseDrawerLayout.openDrawer(binding.courseSideDrawer)

    fun selectTab(index: Int) {
        // Jumps to the page without the scroll animation.
        binding.workspaceViewPager.setCurrentItem(index, false)
    }

    /**
     * The loader shows while both requests run on IO inside coroutineScope, so if either one fails
     * the other is cancelled and the exception lands in the catch below.
     */
    fun loadWorkspace() {
        binding.workspaceLoader.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val (data, ext) = coroutineScope {
                    val res = async(Dispatchers.IO) { loadWorkspaceResDeferred() }
                    val more = async(Dispatchers.IO) { loadWorkspaceExtraDeferred() }
                    res.await() to more.await()
                }
                // A reply without success is turned into an exception, so it takes the same error
                // path as a network failure.
                if (!data.success) throw IllegalStateException("Unable to load this course")
                extra = ext
                hasAccess = data.hasAccess
                allTests = orEmpty(data.tests)
                // Blueprints come first and the other materials follow, all on the Materials page.
                materials = orEmpty(data.blueprints) + orEmpty(data.materials)
                loadError = null
                binding.drawerExamTitle.text = examTitle
                binding.drawerSubjectsRecyclerView.adapter = SubjectsAdapter(orEmpty(data.subjects))
                payBtn.text = "Buy ₹${extra.price}"
                // For example, price 499 without access shows "Buy ₹499"; access, or a price of 0
                // or less, hides the button.
                payBtn.visibility = if (hasAccess || extra.price <= 0) View.GONE else View.VISIBLE
            } catch (e: Exception) {
                // Cancellation of the activity's scope ends here, without touching views or
                // recording an error.
                if (e is CancellationException) return@launch
                // Used when the exception has no message.
                loadError = e.message ?: "Connection error"
            }
            // This runs after both success and error, so the pages always show the latest state or
            // the retry card.
            binding.workspaceLoader.visibility = View.GONE
            // Only attached pages are redrawn here; a page created later draws itself in
            // onViewCreated.
            supportFragmentManager.fragments.filterIsInstance<PageFragment>().forEach { it.render() }
        }
    }

    /** Blocking raw GET of course_workspace for the fields WorkspaceData lacks; call it off the main thread. */
    fun fetchWorkspaceExtraMetadataSync(userId: Int, examId: Int): WorkspaceExtraMetadata {
        val conn = URL("$BASE_URL/mobile_api.php?action=course_workspace&user_id=$userId&exam_id=$examId")
            .openConnection() as HttpURLConnection
        // Connecting and reading are each limited to 10 seconds; a timeout throws to the caller.
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        val obj = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // Missing keys give an empty expiry and price 0.
        return WorkspaceExtraMetadata(obj.optString("expires_at", ""), obj.optInt("price", 0))
    }

    override fun onPaymentSuccess(razorpayPaymentID: String) {
        // A progress dialog that cannot be dismissed is shown, and then the dialog and payment id
        // are passed to verifyPayment.
        val dialog = AlertDialog.Builder(this)
            .setTitle("Verifying payment...")
            .setView(ProgressBar(this).apply { setPadding(dp(16), dp(16), dp(16), dp(16)) })
            .setCancelable(false)
            .show()
        lifecycleScope.launch { verifyPayment(dialog, razorpayPaymentID) }
    }

    override fun onPaymentError(code: Int, response: String) {
        // The message includes the response text Razorpay passed in.
        Toast.makeText(this, "Payment not completed: $response", Toast.LENGTH_LONG).show()
    }

    // Gson may leave a declared non-null list null when the key is absent.
    private fun <T> orEmpty(list: List<T>?): List<T> = list ?: emptyList()

    /**
     * The button passes itself to onClick, so the handler can disable it or change its label.
     */
    private fun button(text: String, bgHex: String, onClick: (TextView) -> Unit) = text(text, 12f, "#FFFFFF", true).apply {
        background = box(bgHex, 8)
        setPadding(dp(14), dp(7), dp(14), dp(7))
        setOnClickListener { onClick(this) }
    }

    /**
     * A card with a title and a smaller subtitle; callers add their own rows below.
     */
    private fun card(title: String, sub: String) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = box(colorCard, 12, colorBorder)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        addView(text(title, 14f, colorTextPrimary, true))
        addView(text(sub, 11.5f, colorTextSecondary).apply { setPadding(0, dp(2), 0, dp(8)) })
    }

    /**
     * Lays the views side by side at their natural size, with 8 dp after each.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginEnd = dp(8) }) }
    }

    /** Fills page 0 (materials) or 1 (CBT tests) into [list]. */
    internal fun renderPage(tab: Int, list: LinearLayout) {
        list.removeAllViews()
        val cards = mutableListOf<View>()
        val error = loadError
        // A load error takes precedence over both pages' content.
        if (error != null) {
            cards += card("⚠️ $error", "The course could not be loaded.").apply {
                addView(row(button("Tap to Retry 🔄", "#38BDF8") { loadWorkspace() }))
            }
        } else if (tab == 0) {
            materials.forEach { cards += materialCard(it) }
        } else {
            allTests.forEach { cards += testCard(it) }
        }
        // An empty page shows a short placeholder line instead.
        if (cards.isEmpty()) cards += text("Nothing here yet.", 12.5f, colorTextSecondary)
        cards.forEach { list.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) }) }
    }

    private fun materialCard(m: MaterialItem): View {
        val saved = "✓ Saved offline"
        val action = when {
            // A downloaded item shows as saved even without access, because this check comes
            // before the access check.
            OfflineVaultManager.isDownloaded(this, m.id) -> text(saved, 12f, "#10B981", true)
            !hasAccess -> text("🔒 Locked", 12f, colorTextSecondary, true)
            else -> button("⬇ Download", "#10B981") { btn ->
                btn.isEnabled = false
                btn.text = "Downloading..."
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) {
                        // The expiry passed in is extra.expiresAt, which is empty until the extra
                        // metadata has loaded.
                        OfflineVaultManager.downloadMaterial(this@CourseWorkspaceActivity, userId, examId, m.id, m.title,
                            m.subjectName, m.kind, BASE_URL, extra.expiresAt)
                    }
                    btn.text = if (ok) saved else "⬇ Download"
                    btn.isEnabled = !ok
                    if (!ok) Toast.makeText(this@CourseWorkspaceActivity, "Download failed", Toast.LENGTH_SHORT).show()
                }
            }
        }
        return card(m.title, "${m.subjectName} • ${m.kind.uppercase()}").apply { addView(row(action)) }
    }

    private fun testCard(t: CbtTestItem): View {
        // For example, 2 attempts with maxAttempts 0 shows "Attempts 2/∞". Best score and rank are
        // added only when there is an attempt or a positive rank.
        var stats = "Attempts ${t.attemptsTaken}/${if (t.maxAttempts > 0) t.maxAttempts else "∞"}"
        if (t.attemptsTaken > 0) stats += " • Best ${t.bestScore} pts"
        if (t.rank > 0) stats += " • Rank #${t.rank}"
        // Resume and Start both pass the draft's remaining time. CbtExamActivity uses it only when
        // it is positive and otherwise uses the full duration.
        val start = if (t.canAttempt) button(if (t.hasDraft) "▶ Resume" else "▶ Start", "#10B981") {
            startActivity(Intent(this, CbtExamActivity::class.java).putExtra("EXTRA_TEST_ID", t.id)
                .putExtra("EXTRA_TIME_REMAINING", t.draftTimeRemaining).putExtra("EXTRA_IS_DARK_THEME", isDarkTheme))
        } else text("🔒 Locked", 12f, colorTextSecondary, true)
        val actions = row(start)
        // The Result button appears only once a latest attempt id exists.
        if (t.latestAttemptId > 0) actions.addView(button("Result ❯", "#38BDF8") {
            startActivity(Intent(this, CbtResultActivity::class.java)
                .putExtra("EXTRA_ATTEMPT_ID", t.latestAttemptId).putExtra("EXTRA_IS_DARK_THEME", isDarkTheme))
        })
        return card(t.title, "${t.subjectName} • ${t.durationMinutes} min • ${t.totalQuestions} questions").apply {
            addView(text(stats, 11.5f, colorTextSecondary).apply { setPadding(0, 0, 0, dp(8)) })
            addView(actions)
        }
    }

    /**
     * Each row is built in code with a title above a counts line. onBind reads them by child index
     * 0 and 1, so that order must stay the same.
     */
    private inner class SubjectsAdapter(val items: List<SubjectItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(10), dp(16), dp(10))
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                addView(text("", 14f, colorTextPrimary, true))
                addView(text("", 11f, colorTextSecondary))
            }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val s = items[position]
            val ll = holder.itemView as LinearLayout
            (ll.getChildAt(0) as TextView).text = s.name
            (ll.getChildAt(1) as TextView).text =
                "Notes ${s.notesCount} • PYQ ${s.pyqCount} • Practice ${s.practiceCount} • Video ${s.videoCount}"
        }
    }

    /** Page 0 or 1 of the ViewPager2; the activity fills it. */
    class PageFragment : Fragment() {
        /**
         * Set while the view exists and cleared in onDestroyView, so a render after that does
         * nothing.
         */
        private var list: LinearLayout? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val ll = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                // Converts 14 dp to pixels by screen density; for example, density 2.0 gives 28
                // px, with three times that at the bottom.
                val pad = (14 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad * 3)
            }
            list = ll
            return NestedScrollView(requireContext()).apply { addView(ll) }
        }

        /**
         * Drawing on view creation shows data at once for a page created after the load finished.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) = render()

        override fun onDestroyView() {
            super.onDestroyView()
            list = null
        }

        /**
         * Does nothing without a view; otherwise the activity fills the list for the page given in
         * the "tab" argument.
         */
        fun render() {
            val l = list ?: return
            (activity as? CourseWorkspaceActivity)?.renderPage(requireArguments().getInt("tab"), l)
        }
    }
}
