package store.dpos.com

import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import java.time.Clock
import java.time.LocalDateTime
import java.time.ZoneId

import kotlinx.android.synthetic.main.activity_main.*

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr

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

    // Starts the main screen and waits for its own store and menu load; a menu held from an earlier test is no sign of it.
    fun mainScreen(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { c -> waitFor { c.get().rvMenu.adapter != null } }

    // Runs a cart call and waits for the server's answer; an error fails the test.
    fun cartCall(action: (CartUtil.CartCallback) -> Unit) {
        var done = false
        action(object : CartUtil.CartCallback {
            override fun onSuccess() { done = true }
            override fun onError(error: String) = throw AssertionError(error)
        })
        waitFor { done }
    }

    fun item(plu: String) = CurrentLocationMgr.menus.flatMap { it.menu_items!! }.first { it.plu == plu }

    // Adds the menu's items with these PLUs to the cart, waiting for each answer.
    fun add(vararg plus: String) = plus.forEach { plu -> cartCall { CartUtil.addItem(item(plu), it) } }

    // The latest dialog, once it shows, and its message.
    fun dialog(): AlertDialog {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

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
