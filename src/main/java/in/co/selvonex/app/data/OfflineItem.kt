/*
 * One material saved on the device: its ids, labels, size, file path, and its expiry as both a
 * number and display text.
 */
package `in`.co.selvonex.app.data

data class OfflineItem(
    val contentId: Int,
    val examId: Int,
    val title: String,
    val subjectName: String,
    val kind: String,
    val fileSize: String,
    val downloadedAt: String,
    val expiresAtTimestamp: Long,
    val expiresAtFormatted: String,
    val filePath: String
)
