/*
 * Robolectric tests of OfflineVaultManager that write its prefs records and vault files directly.
 * They then check listing, the purge of expired items, deletion by exam and by item, and that a
 * download cut short leaves an earlier copy intact. droppingServer supplies the broken response.
 */
package `in`.co.selvonex.app.data

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineVaultManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Writes a 2048-byte zero file at the vault path and returns the matching record; only the
     * caller decides whether to store it.
     */
    private fun saved(contentId: Int, examId: Int, expiresAt: Long): JSONObject {
        val file = File(File(context.filesDir, "offline_vault").apply { mkdirs() }, "doc_$contentId.vault")
        file.writeBytes(ByteArray(2048))
        return JSONObject().put("content_id", contentId).put("exam_id", examId).put("title", "Doc $contentId")
            .put("kind", "notes").put("expires_at_timestamp", expiresAt).put("file_path", file.absolutePath)
    }

    @Test
    fun listsLiveItemsPurgesExpiredOnesAndDeletesByItemAndByExam() {
        // Item 2 expired a second ago, while items 1 and 3 never expire.
        val records = JSONArray()
            .put(saved(1, 10, Long.MAX_VALUE))
            .put(saved(2, 10, System.currentTimeMillis() - 1000))
            .put(saved(3, 20, Long.MAX_VALUE))
        context.getSharedPreferences("SelvoNexOfflineVault", Context.MODE_PRIVATE).edit()
            .putString("saved_offline_items", records.toString()).commit()

        val items = OfflineVaultManager.getAllDownloadedItems(context)
        assertEquals(listOf(1, 3), items.map { it.contentId })
        assertEquals("Doc 1", items[0].title)
        assertEquals(20, items[1].examId)
        // Listing removes the expired item's file as well as its record.
        assertFalse(File(context.filesDir, "offline_vault/doc_2.vault").exists())
        assertNull(OfflineVaultManager.getOfflineFile(context, 2))

        // Only exam 20's item is purged; item 1 of exam 10 stays.
        OfflineVaultManager.purgeDownloadsForExam(context, 20)
        assertFalse(OfflineVaultManager.isDownloaded(context, 3))
        assertTrue(OfflineVaultManager.isDownloaded(context, 1))

        assertTrue(OfflineVaultManager.deleteDownloadedItem(context, 1))
        assertTrue(OfflineVaultManager.getAllDownloadedItems(context).isEmpty())
    }

    @Test
    fun droppedDownloadFailsAndKeepsThePreviousCopy() {
        // Only the file exists for content 5; its record is never stored.
        val previous = File(saved(5, 10, Long.MAX_VALUE).getString("file_path"))
        assertFalse(OfflineVaultManager.downloadMaterial(context, 1, 10, 5, "Doc 5", "Subject", "notes", droppingServer()))
        // The file still holds its original zero bytes after the failed download.
        assertTrue(previous.readBytes().contentEquals(ByteArray(2048)))
    }
}

/** A server on this machine whose one response announces 8192 bytes and drops the connection after 4096. */
internal fun droppingServer(): String {
    // Port 0 picks a free port; with one accept inside use, it serves exactly one connection and
    // then closes.
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    thread {
        server.use { it.accept().use { s ->
            s.getInputStream().read(ByteArray(4096))
            // The body has half of the announced length, so the client's stream ends early.
            s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8192\r\n\r\n".toByteArray() + ByteArray(4096) { 1 })
        } }
    }
    return "http://127.0.0.1:${server.localPort}"
}
