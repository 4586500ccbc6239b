/*
 * Describes one subject that Gson reads from JSON, with separate counts of its notes, pyq,
 * practice and video items.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every property is non-nullable and has no default value.
 */
data class SubjectItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("notes_count") val notesCount: Int,
    @SerializedName("pyq_count") val pyqCount: Int,
    @SerializedName("practice_count") val practiceCount: Int,
    @SerializedName("video_count") val videoCount: Int
)
