/*
 * Gson model of the bootstrap call's reply: an optional announcement, hero banner and feedback
 * image strings, course tracks and an unread chat count.
 */
package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

data class BootstrapData(
    @SerializedName("success") val success: Boolean,
    @SerializedName("announcement") val announcement: AnnouncementItem?,
    @SerializedName("hero_banners") val heroBanners: List<String>,
    @SerializedName("feedback_images") val feedbackImages: List<String>,
    @SerializedName("courses") val courses: List<CourseTrackItem>,
    @SerializedName("unread_chat_count") val unreadChatCount: Int
)
