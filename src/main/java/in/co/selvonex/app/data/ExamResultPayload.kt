package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * Exam result holding the scorecard summary, leaderboard standings and solutions.
 */
data class ExamResultPayload(
    @SerializedName("success") val success: Boolean,
    @SerializedName("scorecard") val scorecard: ScorecardSummary,
    @SerializedName("leaderboard") val leaderboard: List<LeaderboardRankItem>,
    @SerializedName("solutions") val solutions: List<SolutionItem>
)
