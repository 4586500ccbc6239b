// Stand-in host (not part of the app): starts the stand-in course server, points the app's
// base-URL setting at it, launches MainActivity under Robolectric and prints the screen's texts
// (and writes target/start-screen.png where Robolectric's native graphics load: x86-64 only).
// Run: see the README's start command. Not a test: Surefire never runs it.
package launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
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
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = CourseServer()
        NetworkModule.baseUrl = server.start()
        println("Stand-in course server: ${NetworkModule.baseUrl}")
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30) }
            val root = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
            println("=== MainActivity ===")
            printTexts(root, -3)
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
                println("=== Dialog: ${shadowOf(it).title} ===\n  ${shadowOf(it).message}")
            }
            if (System.getProperty("robolectric.graphicsMode") == "NATIVE") savePng(root)
        } finally {
            server.stop()
        }
    }

    private fun printTexts(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println("  ".repeat(maxOf(0, depth)) + v.text.toString().replace("\n", " "))
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i), depth + if (v is TextView) 0 else 1)
    }

    private fun savePng(root: ViewGroup) {
        val content = root.getChildAt(0) ?: root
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
