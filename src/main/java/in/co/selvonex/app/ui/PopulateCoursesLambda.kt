/*
 * Wraps a call to MainActivity.populateCoursesTab as a no-argument function. It captures the
 * layout, both tab views, the activity, index and count so the call can run later.
 */
package `in`.co.selvonex.app.ui

import android.widget.LinearLayout
import android.widget.TextView

internal class PopulateCoursesLambda(
    private val layout: LinearLayout,
    private val allTab: TextView,
    private val myTab: TextView,
    private val activity: MainActivity,
    private val index: Int,
    private val count: Int,
) : () -> Unit {
    override fun invoke() {
        MainActivity.populateCoursesTab(layout, allTab, myTab, activity, index, count)
    }
}
