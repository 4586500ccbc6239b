/*
 * Pairs a success flag with the ChatMessageItem list that Gson decodes from a poll reply.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class ChatPollResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("messages") val messages: List<ChatMessageItem>
)
