/*
 * Holds one solved question from a test attempt. Gson fills it from JSON, and the annotations map
 * each snake_case key to its property.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * The English question and all four options are non-nullable. The Gujarati question, both
 * explanations and the student's answer are nullable, so their keys may be absent or null.
 */
data class SolutionItem(
    @SerializedName("id") val id: Int,
    @SerializedName("question_no") val questionNo: Int,
    @SerializedName("question_en") val questionEn: String,
    @SerializedName("question_gu") val questionGu: String?,
    @SerializedName("option_a_en") val optionAEn: String,
    @SerializedName("option_b_en") val optionBEn: String,
    @SerializedName("option_c_en") val optionCEn: String,
    @SerializedName("option_d_en") val optionDEn: String,
    @SerializedName("explanation_en") val explanationEn: String?,
    @SerializedName("explanation_gu") val explanationGu: String?,
    @SerializedName("correct_option") val correctOption: String,
    @SerializedName("student_answer") val studentAnswer: String?
)
