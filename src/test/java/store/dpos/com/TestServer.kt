package store.dpos.com

import android.os.Looper
import android.preference.PreferenceManager

import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import store.dpos.com.v2.util.CartUtil

import stubserver.OrderingServer

// Starts the stand-in ordering server once per Robolectric sandbox and points the app's "base_url" setting at it.
object TestServer {
    val port: Int by lazy { OrderingServer.start(0) }

    // Stops the stand-in's clock at the hour of Wednesday 15 May 2024, when the store is open 11:00-22:00.
    fun at(hour: Int) {
        val zone = ZoneId.systemDefault()
        OrderingServer.clock = Clock.fixed(LocalDateTime.of(2024, 5, 15, hour, 0).atZone(zone).toInstant(), zone)
    }

    // Also stops the stand-in's clock at 12:00, when the store is open, whenever the tests run.
    fun start() {
        at(12)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("base_url", "http://127.0.0.1:$port/").commit()
    }

    // Runs a cart call and waits for the server's answer; an error fails the test.
    fun cartCall(action: (CartUtil.CartCallback) -> Unit) {
        var done = false
        action(object : CartUtil.CartCallback {
            override fun onSuccess() { done = true }
            override fun onError(error: String) = throw AssertionError(error)
        })
        waitFor { done }
    }

    // Runs the main looper until the server's answers have arrived and the condition holds.
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
