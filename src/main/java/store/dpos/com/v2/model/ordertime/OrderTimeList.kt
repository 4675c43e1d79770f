/*
 * Order times from the order-times endpoint: a list of dates, each with its time slots, plus an
 * estimate. The formatted getters turn the server's text into display labels.
 */
package store.dpos.com.v2.model.ordertime

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Locale

// value: "ASAP" or a 15-minute slot "HH:mm"
class OrderTime(var value: String = "") : Serializable {
    val isASAP get() = value == "ASAP"
    val formattedString: String
        get() {
            if (isASAP) return value
            val (h, m) = value.split(":").map { it.toInt() }
            // Converts 24-hour time to 12-hour time: "13:05" gives (13 + 11) % 12 + 1 = 1, so
            // "1:05 PM", and "00:30" gives "12:30 AM".
            return "${(h + 11) % 12 + 1}:%02d ${if (h < 12) "AM" else "PM"}".format(m)
        }
}

// day: "today" or "yyyy-MM-dd"
class OrderDate(var day: String = "", var time: ArrayList<OrderTime> = arrayListOf()) : Serializable {
    val isToday get() = day == "today"
    val formattedString: String
        get() = if (isToday) "Today" else SimpleDateFormat("EEE d MMM", Locale.US).format(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!)
}

class OrderTimeList(var dates: ArrayList<OrderDate> = arrayListOf(), var est_time: String? = null) : Serializable
