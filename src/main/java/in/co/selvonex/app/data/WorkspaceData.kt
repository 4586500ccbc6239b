/*
 * Wraps one workspace response: a success flag, an access flag, and lists of subjects, blueprints,
 * tests, materials and past attempts.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * blueprints and materials both use MaterialItem, so Gson reads both JSON arrays with the same
 * field mapping.
 */
data class WorkspaceData(
    @SerializedName("success") val success: Boolean,
    @SerializedName("has_access") val hasAccess: Boolean,
    @SerializedName("subjects") val subjects: List<SubjectItem>,
    @SerializedName("blueprints") val blueprints: List<MaterialItem>,
    @SerializedName("tests") val tests: List<CbtTestItem>,
    @SerializedName("materials") val materials: List<MaterialItem>,
    @SerializedName("history") val history: List<AttemptHistoryItem>
)
