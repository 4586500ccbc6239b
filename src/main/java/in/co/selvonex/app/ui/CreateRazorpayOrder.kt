/*
 * Posts the current user and exam ids as JSON to the mobile API's order-creation action and
 * returns the raw response body as text, leaving parsing to the caller.
 */
package `in`.co.selvonex.app.ui

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun CourseWorkspaceActivity.createRazorpayOrder(): String {
        val orderDataJson = JSONObject()
            .put("user_id", userId)
            .put("exam_id", examId)

        val connection = URL("${BASE_URL}/mobile_api.php?action=create_razorpay_order")
            .openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        OutputStreamWriter(connection.outputStream).use { it.write(orderDataJson.toString()) }

        // Reading the input stream blocks, and HttpURLConnection throws on an HTTP error status,
        // so a failed request reaches the caller as an exception rather than as an error body.
        return BufferedReader(InputStreamReader(connection.inputStream)).use { it.readText() }
    }
