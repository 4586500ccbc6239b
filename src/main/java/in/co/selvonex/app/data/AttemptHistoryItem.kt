/*
 * Gson model of one submitted test attempt, with its ids, attempt number, score, per-outcome
 * question counts and time taken in seconds.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * score is a Float, so fractional marks survive parsing, while submittedAt stays a raw string that
 * callers format themselves.
 */
data class AttemptHistoryItem(
    @SerializedName("id") val id: Int,
    @SerializedName("test_id") val testId: Int,
    @SerializedName("test_title") val testTitle: String,
    @SerializedName("subject_name") val subjectName: String,
    @SerializedName("attempt_number") val attemptNumber: Int,
    @SerializedName("score") val score: Float,
    @SerializedName("correct_count") val correctCount: Int,
    @SerializedName("wrong_count") val wrongCount: Int,
    @SerializedName("unattempted_count") val unattemptedCount: Int,
    @SerializedName("time_taken_seconds") val timeTakenSeconds: Int,
    @SerializedName("submitted_at") val submittedAt: String
)
