/*
 * Describes one computer-based test as Gson decodes it from JSON, holding its scoring rules,
 * timing, scheduling, attempt history and draft state in one flat record.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class CbtTestItem(
    @SerializedName("id") val id: Int,
    @SerializedName("subject_id") val subjectId: Int,
    @SerializedName("subject_name") val subjectName: String,
    @SerializedName("title") val title: String,
    @SerializedName("duration_minutes") val durationMinutes: Int,
    @SerializedName("total_questions") val totalQuestions: Int,
    @SerializedName("marks_per_correct") val marksPerCorrect: Float,
    @SerializedName("negative_per_wrong") val negativePerWrong: Float,
    @SerializedName("access_level") val accessLevel: String,
    @SerializedName("can_attempt") val canAttempt: Boolean,
    @SerializedName("is_scheduled") val isScheduled: Boolean,
    @SerializedName("scheduled_at") val scheduledAt: String,
    @SerializedName("max_attempts") val maxAttempts: Int,
    @SerializedName("attempts_taken") val attemptsTaken: Int,
    @SerializedName("latest_attempt_id") val latestAttemptId: Int,
    @SerializedName("best_score") val bestScore: Float,
    @SerializedName("rank") val rank: Int,
    @SerializedName("has_draft") val hasDraft: Boolean,
    @SerializedName("draft_time_remaining") val draftTimeRemaining: Int
)
