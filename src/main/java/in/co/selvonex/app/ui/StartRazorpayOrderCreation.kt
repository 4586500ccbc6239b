/*
 * Starts a Razorpay payment for the current exam. A coroutine on the activity's lifecycle scope
 * creates an order on the IO dispatcher, restores the pay button, and then either shows the
 * server's error in a dialog or opens Checkout with the returned key, order id, amount and contact
 * details. The work is tied to the activity's lifecycle, so it is cancelled when that scope ends.
 */
package `in`.co.selvonex.app.ui

import android.app.AlertDialog
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.razorpay.Checkout

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

fun CourseWorkspaceActivity.startRazorpayOrderCreation(payBtn: TextView, originalText: String) {
        // lifecycleScope runs on the main dispatcher, so the view and dialog calls after
        // withContext happen on the main thread.
        lifecycleScope.launch {
            try {
                val orderRespRaw = withContext(Dispatchers.IO) {
                    createRazorpayOrder()
                }

                // The button is restored before parsing, so both the error path and the checkout
                // path leave it usable.
                payBtn.isEnabled = true
                payBtn.text = originalText

                val orderRespObj = JSONObject(orderRespRaw)
                
                // optBoolean gives false for a missing field, so a response without success is
                // treated as a failure.
                if (!orderRespObj.optBoolean("success")) {
                    AlertDialog.Builder(this@startRazorpayOrderCreation)
                        .setTitle("Payment Notice")
                        .setMessage(orderRespObj.optString("error", "Unable to create order."))
                        .setPositiveButton("OK", null)
                        .show()
                    return@launch
                }

                val key = orderRespObj.optString("key")
                val orderId = orderRespObj.optString("order_id")
                val amount = orderRespObj.optInt("amount")
                // If the response has no course name, the activity's examTitle is used instead.
                val courseName = orderRespObj.optString("course_name", examTitle)
                val userName = orderRespObj.optString("user_name")
                val userEmail = orderRespObj.optString("user_email")
                val userContact = orderRespObj.optString("user_contact")

                val checkout = Checkout()
                checkout.setKeyID(key)

                val options = JSONObject()
                options.put("name", "Example Learning")
                options.put("description", courseName)
                options.put("currency", "INR")
                options.put("amount", amount)
                options.put("order_id", orderId)

                val prefill = JSONObject()
                // optString returns an empty string for absent keys, so only details the server
                // actually sent are prefilled.
                if (userName.isNotEmpty()) prefill.put("name", userName)
                if (userEmail.isNotEmpty()) prefill.put("email", userEmail)
                if (userContact.isNotEmpty()) prefill.put("contact", userContact)
                options.put("prefill", prefill)

                val theme = JSONObject()
                theme.put("color", "#2563EB")
                options.put("theme", theme)

                checkout.open(this@startRazorpayOrderCreation, options)

            } catch (e: Exception) {
                // Coroutine cancellation exceptions extend this CancellationException, so a
                // cancelled launch exits without touching the view.
                if (e is CancellationException) return@launch
                // This branch is also reached when the body is not valid JSON, after the button
                // was already restored above.
                payBtn.isEnabled = true
                payBtn.text = originalText
                Toast.makeText(this@startRazorpayOrderCreation, "Connection error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
