package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * One leaderboard row; only branch may be null, so callers must handle a missing branch.
 */
data class LeaderboardRankItem(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("student_name") val studentName: String,
    @SerializedName("branch") val branch: String?,
    @SerializedName("score") val score: Float,
    @SerializedName("correct_count") val correctCount: Int,
    @SerializedName("wrong_count") val wrongCount: Int,
    @SerializedName("time_taken_seconds") val timeTakenSeconds: Int
)
