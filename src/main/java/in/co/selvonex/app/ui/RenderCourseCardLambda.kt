/*
 * Captures a course's id, title, enabled flag and position so that MainActivity.openCourseCard can
 * be invoked later as a plain function.
 */
package `in`.co.selvonex.app.ui

internal class RenderCourseCardLambda(
    private val activity: MainActivity,
    private val courseId: Int,
    private val title: String,
    private val enabled: Boolean,
    private val position: Int,
) : () -> Unit {
    override fun invoke() {
        MainActivity.openCourseCard(activity, courseId, title, enabled, position)
    }
}
