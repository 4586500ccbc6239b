/*
 * Performs the exam screen's two blocking HTTP calls, each reading base URL, user id and test id
 * from the given CbtExamActivity and returning the raw response body as text: a GET that loads the
 * exam and a JSON POST that submits answers.
 */
package `in`.co.selvonex.app.ui

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun loadCbtExam(activity: CbtExamActivity): String {
    val url = URL("${activity.BASE_URL}/mobile_api.php?action=load_cbt_exam&user_id=${activity.userId}&test_id=${activity.testId}")
    val conn = url.openConnection() as HttpURLConnection
    conn.connectTimeout = 10000
    conn.readTimeout = 10000
    // getInputStream throws an IOException for error status codes, so callers never see an error
    // body; call this off the main thread.
    return conn.inputStream.reader().buffered().use { it.readText() }
}

fun submitCbtExam(activity: CbtExamActivity, timeTaken: Int, answers: JSONObject): String {
    val postData = JSONObject()
    postData.put("user_id", activity.userId)
    postData.put("test_id", activity.testId)
    postData.put("time_taken", timeTaken)
    // answers stays nested as an object, giving {"user_id", "test_id", "time_taken", "answers":
    // {...}}.
    postData.put("answers", answers)

    val url = URL("${activity.BASE_URL}/mobile_api.php?action=submit_cbt_exam")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/json")
    // The body must be written and closed before inputStream is read, since reading sends the
    // request.
    OutputStreamWriter(conn.outputStream).use { it.write(postData.toString()) }
    return conn.inputStream.reader().buffered().use { it.readText() }
}
