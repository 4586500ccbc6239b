package `in`.co.selvonex.app.ui

import android.widget.LinearLayout
import android.widget.TextView

internal class PopulateCoursesLambda(
    private val layout: LinearLayout,
    private val view: TextView,
    private val view2: TextView,
    private val activity: MainActivity,
    private val index: Int,
    private val count: Int,
) : () -> Any {
    override fun invoke(): Any {
        return MainActivity.renderStudentDashboardPopulateCoursesTab3(layout, view, view2, activity, index, count)
    }
}
