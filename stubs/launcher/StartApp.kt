// Stand-in host (not part of the app): starts the stand-in course server, points the app's
// base-URL setting at it, launches MainActivity under Robolectric and prints the screen's texts
// (and writes target/start-screen.png where Robolectric's native graphics load: x86-64 only).
// Then it reads commands from standard input, as a user's taps, until the input ends:
//   tap TEXT        click the view whose text starts with TEXT (or its clickable parent)
//   type HINT=TEXT  type TEXT into the field whose hint starts with HINT
//   signin EMAIL    answer the Google account picker with that account
//   back            leave the screen on top
//   wait SECONDS    let that much of the app's time pass (frames drawn, delayed work run)
//   push TITLE|MESSAGE[|IMAGE_URL]  deliver a push message to the app's messaging service
//   open notification  tap the latest notification
// While the app settles after each, frames are drawn as a display would; each toast raised and
// each intent that leaves the app is printed.
// Run: see the README's start command. Not a test: Surefire never runs it.
package launcher

import android.accounts.Account
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.messaging.RemoteMessage
import coursestub.CourseServer
import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.services.AppFirebaseMessagingService
import `in`.co.selvonex.app.ui.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private var picker: Pair<Activity, Intent>? = null
    private val top get() = stack.last().get()
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val outside = mutableListOf<Intent>()
    private var toastsShown = 0
    private var notificationsShown = 0
    private var canvas: Canvas? = null

    @Test
    fun start() {
        val server = CourseServer()
        NetworkModule.baseUrl = server.start()
        println("Stand-in course server: ${NetworkModule.baseUrl}")
        try {
            stack += Robolectric.buildActivity(MainActivity::class.java).setup()
            settle()
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") savePng(top.window.decorView as ViewGroup)
            println("Commands: tap TEXT | type HINT=TEXT | signin EMAIL | back | wait SECONDS | push TITLE|MESSAGE[|IMAGE_URL] | open notification")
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
                        // Any email typed is answered at once with a successful sign-in for a new
                        // account of that name, with no check against the device's accounts,
                        // unlike the real Google account picker, which returns only an account the
                        // user picks there.
                        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent()
                            .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(Account(arg, "com.google")))
                            .putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
                    } ?: println("The account picker is not open")
                    "back" -> top.finish()
                    "wait" -> arg.toLongOrNull()?.let { repeat((it * 1000 / FRAME_MS).toInt()) { frame() } } ?: println("wait takes seconds")
                    "push" -> arg.split('|').let { p ->
                        val data = Bundle()
                        listOf("title", "message", "image_url").zip(p).forEach { (k, v) -> data.putString(k, v) }
                        // The message goes straight to onMessageReceived on a service built just
                        // for it and carries only data fields, with no notification part, unlike
                        // Firebase Cloud Messaging, which delivers messages from its servers to
                        // the app's running service.
                        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
                    }
                    "open" -> notifications.lastOrNull()?.contentIntent?.send() ?: println("No notification to open")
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
        repeat(60) { frame(); Thread.sleep(25) }
        while (stack.isNotEmpty()) {
            val next = shadowOf(top).nextStartedActivity
            val name = next?.component?.className
            when {
                next == null -> if (top.isFinishing) { close(); stack.lastOrNull()?.restart()?.resume() } else return show()
                next.action == "com.google.android.gms.auth.NO_IMPL" -> picker = top to next
                name == null || !name.startsWith("in.co.selvonex.app") -> outside += next
                next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && stack.any { it.get().javaClass.name == name } -> {
                    val stopped = top.javaClass.name != name
                    while (top.javaClass.name != name) close()
                    stack.last().newIntent(next)
                    if (stopped) stack.last().restart().resume()
                }
                else -> {
                    if (top.isFinishing) close() else stack.last().pause().stop()
                    @Suppress("UNCHECKED_CAST") stack.add(Robolectric.buildActivity(Class.forName(name) as Class<Activity>, next).setup())
                }
            }
            repeat(60) { frame(); Thread.sleep(25) }
        }
    }

    private fun close() = stack.removeLast().pause().stop().destroy()

    /** One display frame: the app's clock moves on, due work runs, and the screen on top is drawn. */
    private fun frame() {
        looper.idleFor(Duration.ofMillis(FRAME_MS))
        val v = stack.lastOrNull()?.get()?.window?.decorView ?: return
        if (v.isDirty && v.width > 0 && v.height > 0) v.draw(canvas ?: Canvas(Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)).also { canvas = it })
    }

    private fun show() {
        println("=== ${top.javaClass.simpleName} ===")
        printTexts(top.window.decorView, -4)
        dialogRoot()?.let { println("=== Dialog ==="); printTexts(it, 0) }
        shadowOf(app).shownToasts.drop(toastsShown).forEach { println("Toast: ${ReflectionHelpers.getField<String>(shadowOf(it), "text")}") }
        toastsShown = shadowOf(app).shownToasts.size
        notifications.drop(notificationsShown).forEach { println("Notification: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}") }
        notificationsShown = notifications.size
        outside.forEach { println("Outside intent: action ${it.action}, data ${it.data}, type ${it.type}") }
        outside.clear()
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

private const val FRAME_MS = 16L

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
