// Stand-in for the Razorpay Checkout billing service, which is not rebuilt here: it has only the
// members the app calls. open() records the order and answers unpaid: the activity, if it is a
// PaymentResultListener, hears onPaymentError(PAYMENT_CANCELED, ...). It never makes a payment id;
// only a test's own onPaymentSuccess call does.
package com.razorpay

import android.app.Activity
import org.json.JSONObject

interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentID: String)
    fun onPaymentError(code: Int, response: String)
}

class Checkout {
    private var keyId = ""

    fun setKeyID(key: String) { keyId = key }

    /**
     * Unlike Razorpay's Checkout, which opens its payment screen, this shows nothing and takes no
     * payment.
     */
    fun open(activity: Activity, options: JSONObject) {
        lastKeyId = keyId
        lastOptions = options
        lastActivity = activity
        (activity as? PaymentResultListener)?.onPaymentError(PAYMENT_CANCELED, "Payment not completed")
    }

    companion object {
        const val PAYMENT_CANCELED = 0
        @JvmStatic var lastKeyId: String? = null
        @JvmStatic var lastOptions: JSONObject? = null
        @JvmStatic var lastActivity: Activity? = null
    }
}
