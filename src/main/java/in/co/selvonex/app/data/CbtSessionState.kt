/*
 * Holds a Gson-mapped session snapshot: the current question, answers keyed by string, and integer
 * lists for visited and review.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class CbtSessionState(
    @SerializedName("current_q") val currentQ: Int,
    @SerializedName("answers") val answers: Map<String, String>,
    @SerializedName("visited") val visited: List<Int>,
    @SerializedName("review") val review: List<Int>
)
