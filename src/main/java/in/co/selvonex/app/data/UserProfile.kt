/*
 * Carries a user's profile, which Gson reads from the JSON keys named in the annotations.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * isProfileComplete is an Int rather than a Boolean, so it keeps whatever number the JSON sends
 * instead of true or false.
 */
data class UserProfile(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("gmail") val gmail: String,
    @SerializedName("mobile") val mobile: String,
    @SerializedName("branch") val branch: String,
    @SerializedName("exam_target") val examTarget: String,
    @SerializedName("is_profile_complete") val isProfileComplete: Int
)
