/*
 * Downloads an APK over HTTP into the cache directory while updating a progress dialog, then hands
 * the file to launchPackageInstaller. Network and file work run on the caller's dispatcher, and
 * every UI change is switched onto Dispatchers.Main. Every exit path, whether success or failure,
 * dismisses the dialog.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.downloadApk(
    apkUrl: String,
    progressDialog: AlertDialog,
    progressBar: ProgressBar,
    progressTv: TextView
) {
    try {
        val url = URL(apkUrl)
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 25000
        connection.connect()
        // Any status other than 200 ends here with a toast, before any file is written.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            withContext(Dispatchers.Main) {
                progressDialog.dismiss()
                Toast.makeText(this@downloadApk, "Server Error: Unable to fetch APK (Code ${connection.responseCode})", Toast.LENGTH_LONG).show()
            }
            return
        }
        val fileLength = connection.contentLength
        val file = File(cacheDir, "app_update.apk")
        // A file left from an earlier attempt is removed so that the new download starts empty.
        if (file.exists()) {
            file.delete()
        }
        val data = ByteArray(8192)
        var total: Long = 0
        var count: Int
        connection.inputStream.use { input ->
            FileOutputStream(file).use { output ->
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    output.write(data, 0, count)
                    // contentLength is -1 when the server sends no length, so progress is shown
                    // only when the length is known; for example, 4194304 of 8388608 bytes gives
                    // 50% (4.0 MB / 8.0 MB).
                    if (fileLength > 0) {
                        val progressVal = (total * 100 / fileLength).toInt()
                        withContext(Dispatchers.Main) {
                            progressBar.progress = progressVal
                            val downloadedMb = String.format("%.1f", total / 1048576.0)
                            val totalMb = String.format("%.1f", fileLength / 1048576.0)
                            progressTv.text = "$progressVal% ($downloadedMb MB / $totalMb MB)"
                        }
                    }
                }
                output.flush()
            }
        }
        // With a known length, a short read counts as a failure and reaches the catch block's
        // toast instead of launching an incomplete file.
        if (fileLength >= 0 && total != fileLength.toLong()) throw IOException("Incomplete download ($total of $fileLength bytes)")
        withContext(Dispatchers.Main) {
            progressDialog.dismiss()
            launchPackageInstaller(file)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            progressDialog.dismiss()
            Toast.makeText(this@downloadApk, "Download failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }
}
