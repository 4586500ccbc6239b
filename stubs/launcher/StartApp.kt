// Stand-in host (not part of the app): starts the stand-in course server, points the app's
// base-URL setting at it, launches MainActivity under Robolectric and prints the screen's texts
// (and writes target/start-screen.png where Robolectric's native graphics load: x86-64 only).
// Then it reads commands from standard input, as a user's taps, until the input ends:
//   tap TEXT        click the view whose text starts with TEXT (or its clickable parent)
//   type HINT=TEXT  type TEXT into the field whose hint starts with HINT
//   signin EMAIL    answer the Google account picker with that account
//   back            leave the screen on top
// Run: see the README's start command. Not a test: Surefire never runs it.
package launcher

import android.accounts.Account
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var picker: Pair<Activity, Intent>? = null
    private val top get() = stack.last().get()

    @Test
    fun start() {
        val server = CourseServer()
        NetworkModule.baseUrl = server.start()
        println("Stand-in course server: ${NetworkModule.baseUrl}")
        try {
            stack += Robolectric.buildActivity(MainActivity::class.java).setup()
            settle()
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") savePng(top.window.decorView as ViewGroup)
            println("Commands: tap TEXT | type HINT=TEXT | signin EMAIL | back")
            val input = System.`in`.bufferedReader()
            while (stack.isNotEmpty()) {
                val line = input.readLine()?.trim() ?: break
                val arg = line.substringAfter(' ', "")
                when (line.substringBefore(' ')) {
                    "tap" -> (dialogRoot() ?: top.window.decorView).let { root -> find<TextView>(root) { it.text.startsWith(arg) } }
                        ?.let { v -> generateSequence<View>(v) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick() }
                        ?: println("No view reads \"$arg\"")
                    "type" -> find<EditText>(top.window.decorView) { it.hint?.startsWith(arg.substringBefore('=')) == true }
                        ?.setText(arg.substringAfter('=')) ?: println("No field \"${arg.substringBefore('=')}\"")
                    "signin" -> picker?.let { (a, i) ->
                        picker = null
                        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent()
                            .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account(arg, "com.google")))
                            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
                    } ?: println("The account picker is not open")
                    "back" -> top.finish()
                    else -> println("Unknown command")
                }
                settle()
            }
        } finally {
            server.stop()
        }
    }

    /** Lets the app's work finish, then follows what it started or finished, and prints the screen. */
    private fun settle() {
        val toast = ShadowToast.getTextOfLatestToast()
        repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        while (stack.isNotEmpty()) {
            val next = shadowOf(top).nextStartedActivity
            val name = next?.component?.className
            when {
                next == null -> if (top.isFinishing) stack.removeLast().pause().stop().destroy() else return show(toast)
                name == null || !name.startsWith("in.co.selvonex.app") -> picker = top to next
                next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.get().javaClass.name == name } -> {
                    while (top.javaClass.name != name) stack.removeLast().pause().stop().destroy()
                    stack.last().newIntent(next)
                }
                else -> @Suppress("UNCHECKED_CAST") stack.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup())
            }
            repeat(60) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        }
    }

    private fun show(toast: CharSequence?) {
        println("=== ${top.javaClass.simpleName} ===")
        printTexts(top.window.decorView, -4)
        dialogRoot()?.let { println("=== Dialog ==="); printTexts(it, 0) }
        ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { println("Toast: $it") }
        picker?.let { println("Google account picker open: signin EMAIL") }
    }

    private fun dialogRoot() = ShadowAlertDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    private fun views(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private inline fun <reified T : View> find(root: View, match: (T) -> Boolean) = views(root).filterIsInstance<T>().firstOrNull(match)

    private fun printTexts(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && (v.text.isNotBlank() || v is EditText)) {
            println("  ".repeat(maxOf(0, depth)) + (if (v is EditText) "[${v.text.ifEmpty { v.hint ?: "" }}]" else v.text.toString().replace("\n", " ")))
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i), depth + 1)
    }

    private fun savePng(root: ViewGroup) {
        val content = root.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) ?: root
        val w = 1080
        content.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        content.layout(0, 0, w, content.measuredHeight)
        val bmp = Bitmap.createBitmap(w, maxOf(1, content.measuredHeight), Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bmp))
        val out = File("target/start-screen.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${out.absolutePath}")
    }
}

fun main() {
    // What Surefire's configuration gives the tests: offline Robolectric, android-all from the local repository.
    val androidAll = Thread.currentThread().contextClassLoader.getResource("android/app/Activity.class")!!
        .path.substringAfter("file:").substringBefore("!")
    mapOf("robolectric.offline" to "true", "robolectric.usePreinstrumentedJars" to "false",
        "robolectric.dependency.dir" to File(androidAll).parent).forEach { (k, v) -> System.getProperty(k) ?: System.setProperty(k, v) }
    val arch = System.getProperty("os.arch")
    if (arch == "amd64" || arch == "x86_64") System.setProperty("robolectric.graphicsMode", "NATIVE")
    JUnitCore.main("launcher.StartApp")
}
