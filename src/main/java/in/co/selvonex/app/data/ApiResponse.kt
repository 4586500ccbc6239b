/*
 * Generic Gson envelope with a success flag, an optional error and an optional typed payload.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String?,
    @SerializedName("data") val data: T?
)
