package `in`.co.selvonex.app.data

import android.content.Context
import java.io.File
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

    private fun saved(contentId: Int, examId: Int, expiresAt: Long): JSONObject {
        val file = File(File(context.filesDir, "offline_vault").apply { mkdirs() }, "doc_$contentId.vault")
        file.writeBytes(ByteArray(2048))
        return JSONObject().put("content_id", contentId).put("exam_id", examId).put("title", "Doc $contentId")
            .put("kind", "notes").put("expires_at_timestamp", expiresAt).put("file_path", file.absolutePath)
    }

    @Test
    fun listsLiveItemsPurgesExpiredOnesAndDeletesByItemAndByExam() {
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
        assertFalse(File(context.filesDir, "offline_vault/doc_2.vault").exists())
        assertNull(OfflineVaultManager.getOfflineFile(context, 2))

        OfflineVaultManager.purgeDownloadsForExam(context, 20)
        assertFalse(OfflineVaultManager.isDownloaded(context, 3))
        assertTrue(OfflineVaultManager.isDownloaded(context, 1))

        assertTrue(OfflineVaultManager.deleteDownloadedItem(context, 1))
        assertTrue(OfflineVaultManager.getAllDownloadedItems(context).isEmpty())
    }
}
