/*
 * Holds one Gson-decoded chat message; sender and createdAt stay the raw JSON strings.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class ChatMessageItem(
    @SerializedName("id") val id: Int,
    @SerializedName("sender") val sender: String,
    @SerializedName("message") val message: String,
    @SerializedName("created_at") val createdAt: String
)
