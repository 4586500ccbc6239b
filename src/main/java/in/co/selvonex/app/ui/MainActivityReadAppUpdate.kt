/*
 * Returns the update-check response body as a string, using five-second timeouts; connection
 * failures and error statuses throw to the caller.
 */
package `in`.co.selvonex.app.ui

import java.net.HttpURLConnection
import java.net.URL

internal fun MainActivity.readAppUpdateResponse() =
    (URL("$BASE_URL/mobile_api.php?action=check_app_update").openConnection() as HttpURLConnection).let {
        it.connectTimeout = 5000
        it.readTimeout = 5000
        it.inputStream.bufferedReader().use { reader -> reader.readText() }
    }
