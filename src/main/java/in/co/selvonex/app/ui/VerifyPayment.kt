/*
 * Submits the payment id on the IO dispatcher, closes the progress dialog and reports the result.
 * On success a dialog appears whose OK button reloads the workspace; otherwise a toast shows the
 * server's error.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.widget.Toast

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun CourseWorkspaceActivity.verifyPayment(progressDialog: AlertDialog, paymentId: String) {
        try {
            val resRaw = withContext(Dispatchers.IO) { submitPaymentReference(paymentId) }
            // The dialog is dismissed before parsing, so on malformed JSON the catch block
            // dismisses it a second time.
            progressDialog.dismiss()
            val resObj = JSONObject(resRaw)

            if (resObj.optBoolean("success")) {
                AlertDialog.Builder(this)
                    .setTitle("Payment Successful! 🎉")
                    .setMessage("Payment ID: $paymentId\n\nYour enrollment is registered and undergoing instant activation.")
                    .setPositiveButton("OK") { _, _ -> loadWorkspace() }
                    .show()
            } else {
                Toast.makeText(this, resObj.optString("error", "Error saving payment"), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            // When the coroutine is cancelled, the progress dialog stays open and no toast is
            // shown.
            if (e is CancellationException) return
            progressDialog.dismiss()
            Toast.makeText(this, "Verification error: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
