package store.dpos.com

import android.os.Looper
import android.preference.PreferenceManager

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.OrderingServer

// Starts the stand-in ordering server once per Robolectric sandbox and points the app's "base_url" setting at it.
object TestServer {
    val port: Int by lazy { OrderingServer.start(0) }

    fun start() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("base_url", "http://127.0.0.1:$port/").commit()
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
