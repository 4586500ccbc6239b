/*
 * Submits the finished exam off the main thread, then dismisses the loading dialog and opens the
 * result screen or shows the error.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Only the network call runs on Dispatchers.IO; the dialog, toast and activity calls after it run
 * on the calling dispatcher, which must be the main one. The dialog is dismissed on every path,
 * including JSON parse errors caught below.
 */
suspend fun submitFinalExam(
    loadingDialog: AlertDialog,
    activity: CbtExamActivity,
    timeTakenSecs: Int,
    answers: JSONObject
) {
    try {
        val responseText = withContext(Dispatchers.IO) {
            submitCbtExam(activity, timeTakenSecs, answers)
        }
        loadingDialog.dismiss()
        val resultJson = JSONObject(responseText)
        // A missing success key reads as false and leads to the error toast; on success the
        // attempt id, 0 if absent, goes to CbtResultActivity, and finishing the exam activity
        // keeps Back from returning to it.
        if (resultJson.optBoolean("success")) {
            val attemptId = resultJson.optInt("attempt_id", 0)
            Toast.makeText(activity, "Test evaluated successfully! 🎉", Toast.LENGTH_SHORT).show()
            
            val intent = Intent(activity, CbtResultActivity::class.java).apply {
                putExtra("EXTRA_ATTEMPT_ID", attemptId)
            }
            activity.startActivity(intent)
            activity.finish()
        } else {
            Toast.makeText(activity, resultJson.optString("error", "Submission error"), Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        loadingDialog.dismiss()
        Toast.makeText(activity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
