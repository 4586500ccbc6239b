/*
 * Fetches the extra workspace metadata for the current user and exam synchronously.
 */
package `in`.co.selvonex.app.ui

internal fun CourseWorkspaceActivity.loadWorkspaceExtraDeferred(): CourseWorkspaceActivity.WorkspaceExtraMetadata =
    fetchWorkspaceExtraMetadataSync(userId, examId)
