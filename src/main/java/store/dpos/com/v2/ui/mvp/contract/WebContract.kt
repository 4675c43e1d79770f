package store.dpos.com.v2.ui.mvp.contract

import android.webkit.WebChromeClient
import android.webkit.WebViewClient

import store.dpos.com.v2.model.web.OOWebBundle
import store.dpos.com.v2.ui.mvp.presenter.WebPresenter

/**
 * The web ordering screen's MVP pair. The presenter hands the view its WebView clients and the
 * page bridge, then steers the view with page loads, scripts, the payment loader, the cart bar,
 * the title and progress. The view asks the presenter whether a custom page or the order's last
 * page is showing.
 */
interface WebContract {
    interface View : BaseContract.View {
        fun setupWebView(client: WebViewClient, chromeClient: WebChromeClient, jsInterface: WebPresenter.OOWebJsInterface)
        fun gotoPage(url: String)
        fun updateViewsIfCheckout(isCheckout: Boolean)
        fun executeJS(js: String)
        fun updatePaymentLoader(isVisible: Boolean)
        fun updatePaymentLoaderText(text: String)
        fun clearCache()
        fun clearCacheLater()
        fun updateCartText(total: String)
        fun updateTitleText(title: String)
        fun toggleViewCartButton(showButton: Boolean, isCartShown: Boolean)
        fun startRefreshing()
        fun updateProgressIndicator(progress: Int)
    }

    interface Presenter : BaseContract.Presenter {
        fun onSetupComplete(bundle: OOWebBundle?)
        fun getIsCustomPage(): Boolean
        fun getIsLastPageShown(): Boolean
    }
}
