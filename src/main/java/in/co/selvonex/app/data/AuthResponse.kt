/*
 * Gson reply to sign-in with a success flag, an optional error, a needs-profile flag and the user
 * when present.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("error") val error: String?,
    @SerializedName("needs_profile") val needsProfile: Boolean,
    @SerializedName("user") val user: UserProfile?
)
