/*
 * Records a completed Razorpay payment with the backend. It posts the user, exam, payment method
 * and payment id as JSON to the payment-reference action and returns the raw response body.
 */
package `in`.co.selvonex.app.ui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

// The Razorpay payment id is sent both as reference text and as UTR number.
internal fun CourseWorkspaceActivity.submitPaymentReference(paymentId: String): String {
        val dataJson = JSONObject()
            .put("user_id", userId)
            .put("exam_id", examId)
            .put("payment_method", "razorpay")
            .put("reference_text", paymentId)
            .put("utr_number", paymentId)

        val connection = URL("${BASE_URL}/mobile_api.php?action=submit_payment_reference")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        OutputStreamWriter(connection.outputStream).use { it.write(dataJson.toString()) }

        // disconnect runs in finally, so the connection is released whether reading the body
        // succeeds or throws.
        return try {
            BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
