/*
 * Gson model of a loaded exam, holding a success flag, the test summary, the session state and its
 * question list.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class CbtExamPayload(
    @SerializedName("success") val success: Boolean,
    @SerializedName("test") val test: CbtTestSummary,
    @SerializedName("session") val session: CbtSessionState,
    @SerializedName("questions") val questions: List<CbtQuestionItem>
)
