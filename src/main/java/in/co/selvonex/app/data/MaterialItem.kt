/*
 * Gson fills one course material from the server's JSON keys, such as subject_name, into these
 * fields.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class MaterialItem(
    @SerializedName("id") val id: Int,
    @SerializedName("title") val title: String,
    @SerializedName("subject_name") val subjectName: String,
    @SerializedName("kind") val kind: String
)
