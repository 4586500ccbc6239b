/*
 * Holds one question record for Gson, mapping each snake_case JSON key to a camelCase property
 * through @SerializedName.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * The question and all four option texts are non-null in their _en form, while every _gu text,
 * both explanations and correct_option are nullable, so code reading them must handle null.
 */
data class CbtQuestionItem(
    @SerializedName("id") val id: Int,
    @SerializedName("question_no") val questionNo: Int,
    @SerializedName("question_en") val questionEn: String,
    @SerializedName("question_gu") val questionGu: String?,
    @SerializedName("option_a_en") val optionAEn: String,
    @SerializedName("option_a_gu") val optionAGu: String?,
    @SerializedName("option_b_en") val optionBEn: String,
    @SerializedName("option_b_gu") val optionBGu: String?,
    @SerializedName("option_c_en") val optionCEn: String,
    @SerializedName("option_c_gu") val optionCGu: String?,
    @SerializedName("option_d_en") val optionDEn: String,
    @SerializedName("option_d_gu") val optionDGu: String?,
    @SerializedName("explanation_en") val explanationEn: String?,
    @SerializedName("explanation_gu") val explanationGu: String?,
    @SerializedName("correct_option") val correctOption: String?
)
