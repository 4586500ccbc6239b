/*
 * Holds the summary of one test attempt, with each field's snake_case JSON key bound through
 * Gson's SerializedName so that Gson can fill it from a response.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * Because the JSON keys are fixed by the annotations, the Kotlin properties can be renamed without
 * breaking parsing.
 */
data class ScorecardSummary(
    @SerializedName("test_title") val testTitle: String,
    @SerializedName("subject_name") val subjectName: String,
    @SerializedName("attempt_number") val attemptNumber: Int,
    @SerializedName("score") val score: Float,
    @SerializedName("correct_count") val correctCount: Int,
    @SerializedName("wrong_count") val wrongCount: Int,
    @SerializedName("unattempted_count") val unattemptedCount: Int,
    @SerializedName("time_taken_seconds") val timeTakenSeconds: Int,
    @SerializedName("rank") val rank: Int,
    @SerializedName("total_candidates") val totalCandidates: Int,
    @SerializedName("marks_per_correct") val marksPerCorrect: Float,
    @SerializedName("negative_per_wrong") val negativePerWrong: Float
)
