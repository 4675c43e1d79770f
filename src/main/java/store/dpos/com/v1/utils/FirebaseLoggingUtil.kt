/*
 * Sends a Firebase Analytics event named by a LogType, with the customer, or any id passed in,
 * stored as text under the "customer" parameter.
 */
package store.dpos.com.v1.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object FirebaseLoggingUtil {
    enum class LogType(val eventName: String) {
        SUCCESSFUL_ORDER("successful_order"),
        ADD_PAYMENT_INFO("add_payment_info")
    }

    fun logEvent(context: Context, type: LogType, customerOrId: Any?) {
        FirebaseAnalytics.getInstance(context).logEvent(type.eventName, Bundle().apply { putString("customer", customerOrId.toString()) })
    }
}
