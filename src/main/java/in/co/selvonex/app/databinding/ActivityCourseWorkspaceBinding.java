/*
 * Wraps the course workspace layout, whose root is a DrawerLayout, in one object with a typed
 * final field for each view it needs. The inflate methods build the view tree from the layout
 * resource and pass its root to bind. bind looks up each required child by ID and returns a new
 * binding only when all of them are found. Otherwise it throws a NullPointerException naming the
 * first missing ID.
 */
package in.co.selvonex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import in.co.selvonex.app.R;

/**
 * Every field is non-null on any instance, because bind calls the constructor only after every
 * lookup has succeeded.
 */
public final class ActivityCourseWorkspaceBinding implements ViewBinding {
  /**
   * This is the same object as courseDrawerLayout, since bind passes the cast root view for both.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout courseDrawerLayout;

  @NonNull
  public final LinearLayout courseSideDrawer;

  @NonNull
  public final TextView drawerExamTitle;

  @NonNull
  public final RecyclerView drawerSubjectsRecyclerView;

  @NonNull
  public final ProgressBar workspaceLoader;

  @NonNull
  public final TabLayout workspaceTabs;

  @NonNull
  public final Toolbar workspaceToolbar;

  @NonNull
  public final ViewPager2 workspaceViewPager;

  /**
   * Private, so bind is the only way to create an instance.
   */
  private ActivityCourseWorkspaceBinding(@NonNull DrawerLayout rootView,
      @NonNull DrawerLayout courseDrawerLayout, @NonNull LinearLayout courseSideDrawer,
      @NonNull TextView drawerExamTitle, @NonNull RecyclerView drawerSubjectsRecyclerView,
      @NonNull ProgressBar workspaceLoader, @NonNull TabLayout workspaceTabs,
      @NonNull Toolbar workspaceToolbar, @NonNull ViewPager2 workspaceViewPager) {
    this.rootView = rootView;
    this.courseDrawerLayout = courseDrawerLayout;
    this.courseSideDrawer = courseSideDrawer;
    this.drawerExamTitle = drawerExamTitle;
    this.drawerSubjectsRecyclerView = drawerSubjectsRecyclerView;
    this.workspaceLoader = workspaceLoader;
    this.workspaceTabs = workspaceTabs;
    this.workspaceToolbar = workspaceToolbar;
    this.workspaceViewPager = workspaceViewPager;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCourseWorkspaceBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is returned detached and the layout parameters on its XML root
    // element are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCourseWorkspaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the view is added by hand afterwards. The
    // parent still lets the root's layout parameters be built. If attachToParent is true, parent
    // must be non-null, or addView fails.
    View root = inflater.inflate(R.layout.activity_course_workspace, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCourseWorkspaceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that
    // failed. Because the checks run in order, only the first missing view is reported.
    missingId: {
      // The root is not looked up by ID. If it is not a DrawerLayout, the cast throws
      // ClassCastException.
      DrawerLayout courseDrawerLayout = (DrawerLayout) rootView;

      id = R.id.courseSideDrawer;
      // findChildViewById searches the root's descendants. It returns null when no view has this
      // ID.
      LinearLayout courseSideDrawer = ViewBindings.findChildViewById(rootView, id);
      if (courseSideDrawer == null) {
        break missingId;
      }

      id = R.id.drawerExamTitle;
      TextView drawerExamTitle = ViewBindings.findChildViewById(rootView, id);
      if (drawerExamTitle == null) {
        break missingId;
      }

      id = R.id.drawerSubjectsRecyclerView;
      RecyclerView drawerSubjectsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (drawerSubjectsRecyclerView == null) {
        break missingId;
      }

      id = R.id.workspaceLoader;
      ProgressBar workspaceLoader = ViewBindings.findChildViewById(rootView, id);
      if (workspaceLoader == null) {
        break missingId;
      }

      id = R.id.workspaceTabs;
      TabLayout workspaceTabs = ViewBindings.findChildViewById(rootView, id);
      if (workspaceTabs == null) {
        break missingId;
      }

      id = R.id.workspaceToolbar;
      Toolbar workspaceToolbar = ViewBindings.findChildViewById(rootView, id);
      if (workspaceToolbar == null) {
        break missingId;
      }

      id = R.id.workspaceViewPager;
      ViewPager2 workspaceViewPager = ViewBindings.findChildViewById(rootView, id);
      if (workspaceViewPager == null) {
        break missingId;
      }

      return new ActivityCourseWorkspaceBinding((DrawerLayout) rootView, courseDrawerLayout,
          courseSideDrawer, drawerExamTitle, drawerSubjectsRecyclerView, workspaceLoader,
          workspaceTabs, workspaceToolbar, workspaceViewPager);
    }
    // getResourceName turns the numeric ID into its full package, type and name form, which makes
    // the error message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
