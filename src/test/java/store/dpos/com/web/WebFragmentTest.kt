/*
 * Robolectric tests of the web page screen opened from the main screen's drawer. start resets
 * WebFragment.clearWebCache, starts TestServer, points the web_url preference at W and keeps the
 * activity controller for lifecycle steps. open clicks a drawer entry, runs the main looper and
 * takes the WebFragment's view; page calls the Droid bridge's setData from a worker thread as a
 * page script would. The tests check the URL each entry loads, how bridge reports change the bar,
 * cart and loader, how back first closes the cart, then steps through web history, then leaves,
 * the checkout pay flow, and that the refresh poll stops while paused or covered.
 */
package store.dpos.com.web

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import java.time.Duration
import java.util.concurrent.Executors

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_web.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.fragment.WebFragment
import store.dpos.com.v2.ui.mvp.presenter.WebPresenter.OOWebJsInterface

/**
 * W is the base every expected URL starts with; ShadowWebView only records loadUrl calls and
 * fetches nothing, so port 1 is never reached.
 */
private const val W = "http://127.0.0.1:1/web"

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var v: View

    @Before
    fun start() {
        WebFragment.clearWebCache = false
        TestServer.start()
        // Saved with a trailing slash, while expected URLs read $W/CV01/, so a doubled slash would
        // fail the first test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("web_url", "$W/").commit()
        controller = TestServer.mainScreen()
        activity = controller.get()
    }

    /**
     * Runs every task queued on the main looper, so work posted by clicks, transactions and bridge
     * calls is done before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(position: Int): ShadowWebView {
        // Positions 1 to 5 are the entries whose pages are checked; idle lets the fragment
        // transaction commit before the container is read.
        activity.drawerList.performItemClick(null, position, 0)
        idle()
        v = (activity.supportFragmentManager.findFragmentById(R.id.container) as WebFragment).requireView()
        return web()
    }

    private fun web() = shadowOf(v.webView as WebView)

    // As a page calls Droid.setData: on a thread of its own
    private fun page(value: String, key: String) {
        // get() blocks until setData returns and rethrows its failure wrapped in an
        // ExecutionException; idle then runs what the call posted to the main thread.
        Executors.newSingleThreadExecutor().submit { (web().getJavascriptInterface("Droid") as OOWebJsInterface).setData(value, key) }.get()
        idle()
    }

    /**
     * idle after onBackPressed lets a posted fragment pop run before onPage is checked.
     */
    private fun back() = activity.onBackPressed().also { idle() }

    private fun onPage() = activity.supportFragmentManager.findFragmentById(R.id.container) is WebFragment

    private fun lock() = activity.drawerLayout.getDrawerLockMode(GravityCompat.START)

    @Test
    fun opensThePageForItsTypeWithTheBridge() {
        assertEquals("$W/CV01/?customer_id=1", open(1).lastLoadedUrl)
        assertTrue(v.webView.settings.javaScriptEnabled)
        val paths = listOf("about-us", "loyalty", "reorder", "loyalty/reorder")
        // The substring calls cut a URL such as $W/CV01/loyalty/reorder?... down to
        // loyalty/reorder, so query parameters don't matter for these entries.
        assertEquals(paths, (2..5).map { open(it).lastLoadedUrl.substringAfter("CV01/").substringBefore("?") })
        // A custom page is left at once, whatever its history
        open(2).setCanGoBack(true)
        back()
        assertFalse(onPage())
    }

    @Test
    fun pageReportsReachTheBarAndBackClosesCartThenGoesBackThenLeaves() {
        open(1)
        page("$24.50", "CART")
        page("Chatty Vespa", "STORE")
        page("20 min", "EST")
        assertEquals("$24.50", v.txtCartTotal.text.toString())
        assertEquals("Chatty Vespa (20 min)", v.txtStoreName.text.toString())
        // AJAX_START outside checkout leaves the payment loader hidden; the checkout test shows
        // the other case.
        page("Loading...", "AJAX_START")
        assertEquals(View.GONE, v.paymentLoader.visibility)
        page("true", "WRAP")
        assertEquals(View.VISIBLE, v.txtYourCart.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lock())
        // The first back only undoes WRAP, unlocking the drawer while the page stays; the next
        // back uses web history, and only with none left does the screen leave.
        back()
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock())
        web().setCanGoBack(true)
        back()
        // goBackInvocations counts goBack calls on the shadow, showing back went to page history
        // instead of leaving.
        assertEquals(1, web().goBackInvocations)
        web().setCanGoBack(false)
        back()
        assertFalse(onPage())
    }

    @Test
    fun checkoutPaysBehindTheLoaderUntilTheOrderIsComplete() {
        val client = open(1).webViewClient
        // onPageStarted is called by hand with a checkout URL because the shadow never loads
        // pages; that is what turns the button into Place Order.
        client.onPageStarted(v.webView, "$W/CV01/checkout", null)
        assertEquals("Place Order", v.btnViewCart.text.toString())
        v.btnViewCart.performClick()
        idle()
        // Place Order presses the page's pay button through evaluateJavascript, and the loader
        // shows at once.
        assertTrue(web().lastEvaluatedJavascript.contains("\$('#btnPay').click()"))
        assertEquals(View.VISIBLE, v.paymentLoader.visibility)
        page("", "AJAX_START")
        page("Paying...", "PAY")
        page("false", "WRAP")
        // While paying, the loader text follows PAY reports and the checkout view stays hidden
        // even with WRAP false; AJAX_STOP then hides the loader.
        assertEquals("Paying...", v.txtLoadingState.text.toString())
        assertEquals(View.GONE, v.checkoutView.visibility)
        page("", "AJAX_STOP")
        assertEquals(View.GONE, v.paymentLoader.visibility)
        // Order complete: no way back into the page, and the next page starts with its cache cleared
        client.onPageStarted(v.webView, "$W/CV01/order-complete", null)
        web().setCanGoBack(true)
        back()
        assertFalse(onPage())
        assertTrue(open(1).wasClearCacheCalled())
    }

    @Test
    fun pollStopsWhilePausedOrCoveredAndStartsAgainOnResume() {
        open(1)
        val page = activity.supportFragmentManager.findFragmentById(R.id.container) as WebFragment
        controller.pause()
        // refreshHandler's message 0 is the pending poll: pausing must remove it and resuming must
        // post it again.
        assertFalse(page.refreshHandler.hasMessages(0))
        controller.resume()
        assertTrue(page.refreshHandler.hasMessages(0))
        // Covered by another page kept on the back stack: the view goes while the fragment stays
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, Fragment()).addToBackStack(null).commit()
        // idleFor advances the clock one second and runs what falls due, so a poll still scheduled
        // would show up again; none may.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(page.refreshHandler.hasMessages(0))
    }
}
