/*
 * Gson-mapped announcement holding its message text and a banner type string.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class AnnouncementItem(
    @SerializedName("message") val message: String,
    @SerializedName("banner_type") val bannerType: String
)
