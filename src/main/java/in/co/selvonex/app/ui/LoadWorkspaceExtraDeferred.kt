package `in`.co.selvonex.app.ui

private fun CourseWorkspaceActivity.loadWorkspaceExtraDeferred(): CourseWorkspaceActivity.WorkspaceExtraMetadata =
    fetchWorkspaceExtraMetadataSync(userId, examId)
