/*
 * Small Kotlin extensions: show and hide helpers for views, a click listener that ignores repeated
 * taps, and string helpers for money input, Australian phone numbers and order dates.
 */
package store.dpos.com.v2.extension

import android.os.SystemClock
import android.view.View

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.visibleIf(show: Boolean) = if (show) visible() else gone()

fun View.clickWithDebounce(debounceTime: Long = 600L, action: () -> Unit) {
    setOnClickListener(object : View.OnClickListener {
        // Starts one full interval in the past, so the very first tap always passes. Example with
        // 600 ms: taps at 1000 and 1400 run the action once, and a tap at 1700 runs it again,
        // because only accepted taps move the mark.
        private var lastClickTime = -debounceTime

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime >= debounceTime) {
                lastClickTime = now
                action()
            }
        }
    })
}

// Keeps a leading non-digit prefix such as "$", at most maxBeforePoint digits before the point and maxDecimal after it.
fun String.perfectDecimal(maxBeforePoint: Int, maxDecimal: Int): String {
    val point = indexOf('.')
    val before = if (point < 0) this else substring(0, point)
    val prefix = before.takeWhile { !it.isDigit() }
    val whole = prefix + before.drop(prefix.length).take(maxBeforePoint)
    // Example: "$1234.5.67" with 3 and 2 keeps "$123" before the point and "567" after it, giving
    // "$123.56".
    return if (point < 0) whole else whole + "." + substring(point + 1).replace(".", "").take(maxDecimal)
}

// Ten digits: 04 mobiles and 02, 03, 07, 08 landlines.
fun String.isValidAusRequirePhoneNumber(): Boolean = matches(Regex("0[2-478]\\d{8}"))

fun String.convertOrderDateToday(): String =
    if (this == "today") SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()) else this
