/*
 * Keeps downloaded PDFs for offline reading in a private folder under internal storage, together
 * with a register of their metadata stored as a JSON array string in SharedPreferences. Downloads
 * stream into a temporary part file, which replaces the vault copy only after size checks pass,
 * and only then is the register updated. Files and records are linked only through the content ID,
 * because each file is named doc_<contentId>.vault. Every read path first removes expired items,
 * so an item whose end date has passed disappears on the next lookup.
 */
package `in`.co.selvonex.app.data

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object OfflineVaultManager {
    /**
     * SharedPreferences file that holds the download register; every method opens it with
     * MODE_PRIVATE.
     */
    private const val PREFS_NAME = "SelvoNexOfflineVault"
    /**
     * Key for the register string, a JSON array with one object per downloaded content ID.
     */
    private const val KEY_DOWNLOADS = "saved_offline_items"
    /**
     * Subfolder of filesDir; finished files end in .vault and in-progress ones in .part.
     */
    private const val VAULT_FOLDER = "offline_vault"

    /**
     * Gets the dedicated offline vault directory, creating it if needed.
     */
    private fun getVaultDir(context: Context): File {
        val dir = File(context.filesDir, VAULT_FOLDER)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * Checks if a specific file content ID is downloaded and non-empty.
     */
    fun isDownloaded(context: Context, contentId: Int): Boolean {
        // Purging first means an item past its expiry reports false even if its file existed
        // before this call.
        purgeExpiredItems(context)
        val file = File(getVaultDir(context), "doc_$contentId.vault")
        return file.exists() && file.length() > 0L
    }

    /**
     * Gets the file object for an offline downloaded item.
     */
    fun getOfflineFile(context: Context, contentId: Int): File? {
        purgeExpiredItems(context)
        val file = File(getVaultDir(context), "doc_$contentId.vault")
        return if (file.exists() && file.length() > 0L) {
            file
        } else {
            null
        }
    }

    /**
     * Downloads the document or solution PDF to the offline vault.
     */
    fun downloadMaterial(
        context: Context,
        userId: Int,
        examId: Int,
        contentId: Int,
        title: String,
        subjectName: String,
        kind: String,
        baseUrl: String,
        expiresAtString: String = "" // "dd MMM yyyy", or blank for no expiry
    ): Boolean {
        val streamUrl = "$baseUrl/mobile_api.php?action=stream_pdf&user_id=$userId&id=$contentId"
        val partFile = File(getVaultDir(context), "doc_$contentId.part")
        return try {
            val url = URL(streamUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 25000
            connection.requestMethod = "GET"
            // Any status other than 200 returns false before any file is written, so an earlier
            // vault copy stays untouched.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                connection.disconnect()
                return false
            }

            val targetFile = File(getVaultDir(context), "doc_$contentId.vault")
            var totalBytes = 0L
            // Byte copy stream into a part file; it replaces the vault copy only once complete
            connection.inputStream.use { input ->
                FileOutputStream(partFile).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    // Reads up to 8192 bytes per pass until read returns -1, counting the bytes
                    // for the checks below.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                        totalBytes += bytesRead
                    }
                }
            }
            // contentLengthLong is -1 when the server sends no length, which skips the exact-size
            // comparison.
            val expectedBytes = connection.contentLengthLong
            // The checks short-circuit in order: 1024 bytes or fewer, or a count that differs from
            // a known length, rejects the download before the rename is tried. A failed rename
            // also discards the part file.
            if (totalBytes <= 1024 || (expectedBytes >= 0 && totalBytes != expectedBytes) || !partFile.renameTo(targetFile)) {
                partFile.delete()
                return false
            }

            // Computed timestamp in milliseconds
            var expiresTimestamp = Long.MAX_VALUE
            // A blank string and these two labels mean no expiry, so the timestamp stays at
            // Long.MAX_VALUE; an unparseable date does the same through the catch below.
            if (expiresAtString.isNotBlank() && expiresAtString != "Lifetime Access" && expiresAtString != "Free Access Batch") {
                try {
                    val sdfInput = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                    val parsedDate = sdfInput.parse(expiresAtString)
                    // The parsed date is local midnight; adding 82,800,000 + 3,540,000 + 59,000 =
                    // 86,399,000 ms gives 23:59:59 on that day.
                    if (parsedDate != null) {
                        // Set expiry to end of the parsed date day (23:59:59 local time)
                        expiresTimestamp = parsedDate.time + (23 * 3600 * 1000) + (59 * 60 * 1000) + (59 * 1000)
                    }
                } catch (e: Exception) {
                    // Fallback to Lifetime
                }
            }

            // File size calculation
            val fileSizeFormatted = String.format(Locale.ENGLISH, "%.1f MB", totalBytes / (1024.0 * 1024.0))
            // file_size and downloaded_at are display text only, for example 3,145,728 bytes gives
            // "3.0 MB"; expiry decisions read only the numeric timestamp.
            val downloadTimeFormatted = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date())

            // Record in local storage register
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val existingArray = JSONArray(prefs.getString(KEY_DOWNLOADS, "[]"))

            // Remove old entry of same content id if any to avoid duplicates
            val newArray = JSONArray()
            for (i in 0 until existingArray.length()) {
                val item = existingArray.getJSONObject(i)
                // Dropping any record with the same content_id keeps at most one record per ID, so
                // a re-download replaces the old record and moves it to the end.
                if (item.optInt("content_id") != contentId) {
                    newArray.put(item)
                }
            }

            // Write our new download metrics to the register array
            val item = JSONObject().apply {
                put("content_id", contentId)
                put("exam_id", examId)
                put("title", title)
                put("subject_name", subjectName)
                put("kind", kind)
                put("file_size", fileSizeFormatted)
                put("downloaded_at", downloadTimeFormatted)
                put("expires_at_timestamp", expiresTimestamp)
                put("expires_at_formatted", expiresAtString)
                put("file_path", targetFile.absolutePath)
            }
            newArray.put(item)
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so later reads in this process see the new register.
            prefs.edit().putString(KEY_DOWNLOADS, newArray.toString()).apply()
            true
        } catch (e: Exception) {
            // Any exception, from a bad URL, the network, I/O or JSON, removes the part file and
            // reports false.
            partFile.delete()
            false
        }
    }

    /**
     * Scans metadata records and removes expired items or corrupted downloads.
     */
    fun purgeExpiredItems(context: Context): Int {
        // Returns only the number of expired records removed; records dropped because their file
        // is missing or empty are not counted.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis fallback turns a null stored value into an empty array.
        val existingArray = JSONArray(prefs.getString(KEY_DOWNLOADS, "[]") ?: "[]")
        val newArray = JSONArray()
        var removedCount = 0
        val nowMs = System.currentTimeMillis()

        for (i in 0 until existingArray.length()) {
            val item = existingArray.getJSONObject(i)
            val cid = item.optInt("content_id")
            // A record without a timestamp defaults to Long.MAX_VALUE and so never expires.
            val expiryMs = item.optLong("expires_at_timestamp", Long.MAX_VALUE)
            val file = File(getVaultDir(context), "doc_$cid.vault")

            // Purge if past expiry date
            if (nowMs > expiryMs) {
                // Cleanup local file
                if (file.exists()) {
                    file.delete()
                }
                removedCount++
            } else {
                // Keep only records whose file is still present
                if (file.exists() && file.length() > 0L) {
                    newArray.put(item)
                }
            }
        }

        // The register is written only when at least one record expired; if none did, nothing is
        // saved.
        if (removedCount > 0) {
            prefs.edit().putString(KEY_DOWNLOADS, newArray.toString()).apply()
        }
        return removedCount
    }

    /**
     * Deletes all offline downloads associated with the specified exam package.
     */
    @Throws(JSONException::class)
    fun purgeDownloadsForExam(context: Context, examId: Int) {
        // Unlike downloadMaterial, nothing here is caught, so a register that fails to parse
        // throws JSONException to the caller, as declared.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existingArray = JSONArray(prefs.getString(KEY_DOWNLOADS, "[]"))
        val newArray = JSONArray()
        for (i in 0 until existingArray.length()) {
            val item = existingArray.getJSONObject(i)
            val currentExamId = item.optInt("exam_id")
            val cid = item.optInt("content_id")
            if (currentExamId == examId) {
                // Delete the vault file for this item
                val file = File(getVaultDir(context), "doc_$cid.vault")
                if (file.exists()) {
                    file.delete()
                }
            } else {
                newArray.put(item)
            }
        }
        // The register is always rewritten here, even when no record matched the exam.
        prefs.edit().putString(KEY_DOWNLOADS, newArray.toString()).apply()
    }

    /**
     * Fetches all active downloaded packages.
     */
    fun getAllDownloadedItems(context: Context): List<OfflineItem> {
        // Results follow register order, so re-downloaded items appear last.
        purgeExpiredItems(context) // Expiry cleanup upfront
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(KEY_DOWNLOADS, "[]"))
        val items = mutableListOf<OfflineItem>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val cid = item.optInt("content_id")
            val file = File(getVaultDir(context), "doc_$cid.vault")
            // Records whose file is missing or empty are left out of the result but stay in the
            // register.
            if (file.exists() && file.length() > 0L) {
                items.add(
                    OfflineItem(
                        cid,
                        item.optInt("exam_id"),
                        item.optString("title"),
                        item.optString("subject_name"),
                        item.optString("kind"),
                        item.optString("file_size"),
                        item.optString("downloaded_at"),
                        item.optLong("expires_at_timestamp", Long.MAX_VALUE),
                        item.optString("expires_at_formatted"),
                        file.absolutePath
                    )
                )
            }
        }
        return items
    }

    /**
     * Deletes a specific offline downloaded item manually.
     */
    fun deleteDownloadedItem(context: Context, contentId: Int): Boolean {
        // The file is deleted before the register is edited, and the method returns true whether
        // or not a file or a record existed.
        val file = File(getVaultDir(context), "doc_$contentId.vault")
        if (file.exists()) {
            file.delete()
        }

        // Remove from prefs regardless
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(KEY_DOWNLOADS, "[]"))
        val newArray = JSONArray()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            if (item.optInt("content_id") != contentId) {
                newArray.put(item)
            }
        }
        prefs.edit().putString(KEY_DOWNLOADS, newArray.toString()).apply()
        return true
    }
}
