package store.dpos.com.web

import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_web.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.fragment.WebFragment
import store.dpos.com.v2.ui.mvp.presenter.WebPresenter

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        WebFragment.clearWebCache = false
        TestServer.start()
        PreferenceManager.getDefaultSharedPreferences(activityContext()).edit().putString("web_url", "http://127.0.0.1:1/web/").commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitFor { activity.rvMenu.adapter != null }
    }

    private fun activityContext() = org.robolectric.RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(position: Int): View {
        activity.drawerList.performItemClick(null, position, 0)
        idle()
        return (activity.supportFragmentManager.findFragmentById(R.id.container) as WebFragment).requireView()
    }

    private fun web(page: View) = shadowOf(page.webView as WebView)

    // As a page calls Droid.setData: on a thread of its own
    private fun page(page: View, value: String, key: String) {
        Thread { (web(page).getJavascriptInterface("Droid") as WebPresenter.OOWebJsInterface).setData(value, key) }.apply { start(); join() }
        idle()
    }

    private fun back() = activity.onBackPressed().also { idle() }

    private fun onPage() = activity.supportFragmentManager.findFragmentById(R.id.container) is WebFragment

    @Test
    fun opensThePageForItsTypeWithTheBridge() {
        val page = open(1)
        assertEquals("http://127.0.0.1:1/web/CV01/?customer_id=1", web(page).lastLoadedUrl)
        assertTrue(page.webView.settings.javaScriptEnabled)
        val paths = listOf("about-us", "loyalty", "reorder", "loyalty/reorder")
        assertEquals(paths, (2..5).map { web(open(it)).lastLoadedUrl.substringAfter("CV01/").substringBefore("?") })
        // A custom page is left at once, whatever its history
        web(open(2)).setCanGoBack(true)
        back()
        assertTrue(!onPage())
    }

    @Test
    fun pageReportsReachTheBarAndBackClosesCartThenGoesBackThenLeaves() {
        val page = open(1)
        page(page, "$24.50", "CART")
        page(page, "Chatty Vespa", "STORE")
        page(page, "20 min", "EST")
        assertEquals("$24.50", page.txtCartTotal.text.toString())
        assertEquals("Chatty Vespa (20 min)", page.txtStoreName.text.toString())
        page(page, "true", "WRAP")
        assertEquals(View.VISIBLE, page.txtYourCart.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START))
        back()
        assertEquals(View.GONE, page.txtYourCart.visibility)
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity.drawerLayout.getDrawerLockMode(GravityCompat.START))
        web(page).setCanGoBack(true)
        back()
        assertEquals(1, web(page).goBackInvocations)
        web(page).setCanGoBack(false)
        back()
        assertTrue(!onPage())
    }

    @Test
    fun checkoutPaysBehindTheLoaderUntilTheOrderIsComplete() {
        var page = open(1)
        val client = web(page).webViewClient
        client.onPageStarted(page.webView, "http://127.0.0.1:1/web/CV01/checkout", null)
        assertEquals("Place Order", page.btnViewCart.text.toString())
        page.btnViewCart.performClick()
        idle()
        assertTrue(web(page).lastEvaluatedJavascript.contains("\$('#btnPay').click()"))
        assertEquals(View.VISIBLE, page.paymentLoader.visibility)
        page(page, "", "AJAX_START")
        page(page, "Paying...", "PAY")
        page(page, "false", "WRAP")
        assertEquals("Paying...", page.txtLoadingState.text.toString())
        assertEquals(View.GONE, page.checkoutView.visibility)
        page(page, "", "AJAX_STOP")
        assertEquals(View.GONE, page.paymentLoader.visibility)
        assertEquals(View.VISIBLE, page.checkoutView.visibility)
        // Order complete: no way back into the page, and the next page starts with its cache cleared
        client.onPageStarted(page.webView, "http://127.0.0.1:1/web/CV01/order-complete", null)
        web(page).setCanGoBack(true)
        back()
        assertTrue(!onPage())
        page = open(1)
        assertTrue(web(page).wasClearCacheCalled())
    }
}
