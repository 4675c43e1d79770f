/*
 * Runs the in-app web ordering page: it opens the store's page for the requested section, then
 * follows the page through URL changes and the messages it sends over the bridge. Page starts flag
 * checkout and order-complete pages, and bridge keys update the cart bar, the title and the
 * payment loader. isPaying links AJAX_START to AJAX_STOP, and orderComplete marks the last page,
 * hides the cart bar and clears the cache later.
 */
package store.dpos.com.v2.ui.mvp.presenter

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import javax.inject.Inject

import store.dpos.com.BuildConfig
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.model.web.OOWebBundle
import store.dpos.com.v2.ui.fragment.WebFragment
import store.dpos.com.v2.ui.mvp.contract.WebContract
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr

class WebPresenter @Inject constructor(val view: WebContract.View) : WebContract.Presenter {
    private var isCustomPage = false
    /**
     * Set by an order-complete page or DONE; any other page start clears it.
     */
    private var isLastPage = false
    private var isCheckout = false
    /**
     * Set from AJAX_START on checkout until AJAX_STOP or completion; while set, WRAP leaves the
     * cart bar alone.
     */
    private var isPaying = false
    private var storeName = ""
    private var estTime = ""

    override fun attachView() {
        view.setupWebView(object : WebViewClient() {
            override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
                // Rechecked on every page start, so leaving checkout turns it off again.
                isCheckout = url.contains("checkout")
                view.updateViewsIfCheckout(isCheckout)
                // Any URL without order-complete clears isLastPage, so WRAP can show the cart bar
                // again.
                if (url.contains("order-complete")) orderComplete() else isLastPage = false
            }

            // Marks the load complete even if the last reported progress was lower.
            override fun onPageFinished(webView: WebView, url: String) = view.updateProgressIndicator(100)
        }, object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) = view.updateProgressIndicator(newProgress)
        }, OOWebJsInterface())
    }

    override fun onSetupComplete(bundle: OOWebBundle?) {
        if (WebFragment.clearWebCache) {
            view.clearCache()
            // Cleared once used, so only the next setup clears the cache.
            WebFragment.clearWebCache = false
        }
        isCustomPage = bundle?.type == WebFragment.Type.CUSTOM_PAGE
        // For example, LOYALTY_REORDER gives loyalty/reorder; a null bundle or another type gives
        // an empty path.
        val path = when (bundle?.type) {
            WebFragment.Type.CUSTOM_PAGE -> bundle.extraData
            WebFragment.Type.LOYALTY -> "loyalty"
            WebFragment.Type.REORDER -> "reorder"
            WebFragment.Type.LOYALTY_REORDER -> "loyalty/reorder"
            else -> ""
        }
        // A web_url saved in default preferences wins over the built-in base.
        val base = PreferenceManager.getDefaultSharedPreferences(ApiClient.context).getString("web_url", null) ?: BuildConfig.BASE_URL_OLD
        // customer_id is always present, empty when there is no id.
        view.gotoPage("$base${CurrentLocationMgr.getClientCode().orEmpty()}/$path?customer_id=${TempDataMgr.getCustomerId() ?: ""}")
    }

    override fun getIsCustomPage() = isCustomPage

    override fun getIsLastPageShown() = isLastPage

    // The order went through: the page can't go back into it, and the next page starts with a clean cache.
    private fun orderComplete() {
        isLastPage = true
        // Hidden only if a payment put it up.
        if (isPaying) view.updatePaymentLoader(false)
        isPaying = false
        view.toggleViewCartButton(false, false)
        view.clearCacheLater()
    }

    /**
     * storeName Pizza with estTime 20 mins shows Pizza (20 mins); without an estimate, the name
     * alone.
     */
    private fun showTitle() = view.updateTitleText(if (estTime.isEmpty()) storeName else "$storeName ($estTime)")

    // Keys: CART, STORE, EST, WRAP from WebFragment.refresh; AJAX_START, AJAX_STOP, PAY, DONE from WebConstants and
    // CheckoutClickListener. While paying, the loader covers the page and the cart bar stays hidden.
    private fun onData(value: String, key: String) {
        when (key) {
            "CART" -> view.updateCartText(value)
            "STORE" -> { storeName = value; showTitle() }
            "EST" -> { estTime = value; showTitle() }
            "WRAP" -> if (!isPaying) view.toggleViewCartButton(!isLastPage, value == "true")
            "AJAX_START" -> if (isCheckout) {
                isPaying = true
                if (value.isNotEmpty()) view.updatePaymentLoaderText(value)
                view.updatePaymentLoader(true)
            }
            "AJAX_STOP" -> if (isPaying) {
                isPaying = false
                view.updatePaymentLoader(false)
            }
            "PAY" -> if (isPaying && value.isNotEmpty()) view.updatePaymentLoaderText(value)
            "DONE" -> if (!isLastPage) orderComplete()
        }
    }

    /**
     * Handed to setupWebView in attachView; page messages reach onData through it.
     */
    inner class OOWebJsInterface {
        // Called by the page, as Droid.setData(value, key), on a thread of its own
        @JavascriptInterface
        fun setData(value: String?, key: String?) {
            // the fragment's views may be gone by the time it runs
            Handler(Looper.getMainLooper()).post { if ((view as Fragment).view != null) onData(value.orEmpty(), key.orEmpty()) }
        }
    }
}
