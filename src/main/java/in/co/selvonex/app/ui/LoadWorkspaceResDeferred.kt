/*
 * Suspends while the network module's API service loads the course workspace for the current user
 * and exam ids.
 */
package `in`.co.selvonex.app.ui

import `in`.co.selvonex.app.data.NetworkModule
import `in`.co.selvonex.app.data.WorkspaceData

internal suspend fun CourseWorkspaceActivity.loadWorkspaceResDeferred(): WorkspaceData =
    NetworkModule.apiService.getCourseWorkspace(userId, examId)
