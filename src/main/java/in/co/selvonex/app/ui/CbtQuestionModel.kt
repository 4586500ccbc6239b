/*
 * Holds one exam question: its id, number, two text fields and options A to D.
 */
package `in`.co.selvonex.app.ui

data class CbtQuestionModel(
    val id: Int,
    val questionNo: Int,
    val textEn: String,
    val textGu: String,
    val optA: String,
    val optB: String,
    val optC: String,
    val optD: String
)
