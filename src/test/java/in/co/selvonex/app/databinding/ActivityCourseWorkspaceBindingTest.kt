/*
 * Inflates the course workspace layout through its generated binding, under the app theme, and
 * checks that the root view is the drawer layout and that the layout, style and view ids keep
 * fixed values.
 */
package `in`.co.selvonex.app.databinding

import android.view.LayoutInflater
import androidx.appcompat.view.ContextThemeWrapper
import `in`.co.selvonex.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityCourseWorkspaceBindingTest {
    @Test
    fun inflatesEveryBoundViewInTheAppThemeWithItsPinnedIds() {
        val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SelvoNex)
        val binding = ActivityCourseWorkspaceBinding.inflate(LayoutInflater.from(themed))

        assertSame(binding.root, binding.courseDrawerLayout)
        // Each id is compared with a fixed literal, so any resource change that shifts the
        // generated ids fails this test.
        assertEquals(0x7f0a026c, binding.workspaceTabs.id)
        assertEquals(0x7f0a026e, binding.workspaceViewPager.id)
        assertEquals(0x7f0d001c, R.layout.activity_course_workspace)
        assertEquals(0x7f130255, R.style.Theme_SelvoNex)
    }
}
