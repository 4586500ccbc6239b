package `in`.co.selvonex.app.data

import com.google.gson.annotations.SerializedName

/**
 * Course data model capturing pricing, validity, content counts and enrollment status.
 */
data class CourseTrackItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("price") val price: Int,
    @SerializedName("original_price") val originalPrice: Int,
    @SerializedName("validity_days") val validityDays: Int,
    @SerializedName("description") val description: String,
    @SerializedName("whatsapp_link") val whatsappLink: String,
    @SerializedName("telegram_link") val telegramLink: String,
    @SerializedName("is_upcoming") val isUpcoming: Boolean,
    @SerializedName("has_tests") val hasTests: Int,
    @SerializedName("has_materials") val hasMaterials: Int,
    @SerializedName("has_videos") val hasVideos: Int,
    @SerializedName("subject_count") val subjectCount: Int,
    @SerializedName("test_count") val testCount: Int,
    @SerializedName("materials_count") val materialsCount: Int,
    @SerializedName("video_count") val videoCount: Int,
    @SerializedName("features") val features: List<String>,
    @SerializedName("is_enrolled") val isEnrolled: Boolean,
    @SerializedName("is_expired") val isExpired: Boolean,
    @SerializedName("days_left") val daysLeft: Int,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("has_pending_request") val hasPendingRequest: Boolean,
    @SerializedName("pending_reference") val pendingReference: String,
    @SerializedName("pending_date") val pendingDate: String
)
