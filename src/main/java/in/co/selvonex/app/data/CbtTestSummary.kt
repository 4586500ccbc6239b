/*
 * Carries the short form of a test that Gson decodes from JSON: its id, title, length in seconds
 * and per-answer marking.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class CbtTestSummary(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("duration_seconds") val durationSeconds: Int,
    @SerializedName("marks_per_correct") val marksPerCorrect: Float,
    @SerializedName("negative_per_wrong") val negativePerWrong: Float
)
