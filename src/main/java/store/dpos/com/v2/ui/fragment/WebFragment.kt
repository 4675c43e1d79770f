/*
 * Shows web pages in a WebView and keeps a native toolbar, cart bar and payment loader around it
 * in step with the page, as the view side of the injected presenter. newInstance stores a type and
 * optional extra data in the arguments, and onCreate reads them back. Once init attaches the
 * presenter, setupWebView configures the WebView and hands that bundle to the presenter. While the
 * fragment is resumed, a handler runs scripts every 500 ms that report page values back through
 * the "Droid" JS interface. The isCartShown flag links the cart controls, the page's 'active'
 * class and back handling.
 */
package store.dpos.com.v2.ui.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.UiThread
import androidx.appcompat.widget.AppCompatButton

import dagger.android.support.AndroidSupportInjection

import javax.inject.Inject

import store.dpos.com.R
import store.dpos.com.v2.model.web.OOWebBundle
import store.dpos.com.v2.model.web.WebConstants
import store.dpos.com.v2.ui.mvp.contract.BaseContract
import store.dpos.com.v2.ui.mvp.contract.WebContract
import store.dpos.com.v2.ui.mvp.presenter.WebPresenter
import store.dpos.com.v2.util.CurrentLocationMgr

/**
 * Most methods look up their views through requireView each time, so any of them called while no
 * view exists throws IllegalStateException.
 */
class WebFragment : BaseFragment(), WebContract.View {
    @Inject
    lateinit var presenter: WebContract.Presenter

    /**
     * Stays null when the fragment was built without arguments; it is passed on to the presenter
     * as it is, null or not.
     */
    var webBundle: OOWebBundle? = null

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the poll runs on that thread.
     */
    var refreshHandler: Handler = Handler()

    // Polls the page state every 500 ms for as long as the fragment is resumed
    internal var mRunnable: Runnable = object : Runnable {
        override fun run() {
            refresh()
            // Re-posts itself, so one post keeps the poll going until removeCallbacks at onPause
            // clears every pending post of this runnable.
            refreshHandler.postDelayed(this, 500)
        }
    }

    override fun getPresenter(): BaseContract.Presenter {
        return presenter
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Yields null when arguments is null or has no entry under BDL_WEB_BUNDLE.
        webBundle = arguments?.getParcelable(BDL_WEB_BUNDLE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar is set up only when getMainActivity returns an activity.
        getMainActivity()?.also {
            it.setupFragmentToolbar(requireView().findViewById(R.id.webViewToolbar))
        }
    }

    override fun onAttach(context: Context?) {
        // Injection comes first so the lateinit presenter is set before anything reads it; reading
        // it earlier throws UninitializedPropertyAccessException.
        AndroidSupportInjection.inject(this)
        super.onAttach(context)
    }

    override fun onDestroyView() {
        // The view is still there here; by onDetach it is gone.
        view?.findViewById<WebView>(R.id.webView)?.destroy()
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // No further refresh is scheduled from this handler.
        refreshHandler.removeCallbacks(mRunnable)
    }

    override fun onResume() {
        super.onResume()
        // The first poll runs 500 ms after resuming, not at once.
        startRefreshing()
    }

    // The poll needs the view: it stops here, before the view can go, and onResume starts it again.
    override fun onPause() {
        super.onPause()
        refreshHandler.removeCallbacks(mRunnable)
    }

    /**
     * Posts to the main looper even from the main thread, so the block runs on a later loop pass,
     * not inline. requireView inside it is evaluated only then, so it throws if the view is gone
     * by that time.
     */
    private fun runInMainLooper(run: () -> Unit) {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            run.invoke()
        }
    }

    /**
     * toggleClass flips the page's 'active' class instead of setting it, so the native flag and
     * the page class agree only when they already agreed before the call. The poll reads the class
     * back under WRAP.
     */
    fun updateCart(showCart: Boolean) {
        toggleViewCartButton(true, showCart)
        executeJS("\$('#wrap').toggleClass('active')")
    }

    /**
     * Returns false when the back press is consumed and true to let the caller handle it. On a
     * normal page with the cart open, it closes the cart. With the cart closed and web history
     * present, it goes back one page. On a custom page or the last page, it returns true without
     * touching the WebView.
     */
    fun onBackPressed(): Boolean {
        if (!isCustomPage() && !isLastPageShown()) {
            if (isCartShown) {
                updateCart(false)
                return false
            }
            if (requireView().findViewById<WebView>(R.id.webView).canGoBack()) {
                requireView().findViewById<WebView>(R.id.webView).goBack()
                return false
            }
        }
        return true
    }

    override fun init() {
        // WebChromeClient reports progress as 0 to 100, so this max lets updateProgressIndicator
        // pass the value straight through.
        requireView().findViewById<ProgressBar>(R.id.progressBar).max = 100
        presenter.attachView()
        requireView().findViewById<ImageView>(R.id.imgClose).setOnClickListener {
            updateCart(false)
        }
        // The menu icon steps back in the web history. updateViewsIfCheckout shows it only in
        // checkout mode.
        requireView().findViewById<ImageView>(R.id.imgMenu).setOnClickListener {
            if (requireView().findViewById<WebView>(R.id.webView) != null && requireView().findViewById<WebView>(R.id.webView).canGoBack())
                requireView().findViewById<WebView>(R.id.webView).goBack()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun setupWebView(client: WebViewClient, chromeClient: WebChromeClient, jsInterface: WebPresenter.OOWebJsInterface) {
        // Appends the marker to the default user agent with no separator. Calling this again would
        // append it a second time.
        requireView().findViewById<WebView>(R.id.webView).settings.userAgentString = requireView().findViewById<WebView>(R.id.webView).settings.userAgentString + "DPOSMOBILE"
        requireView().findViewById<WebView>(R.id.webView).webViewClient = client
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = chromeClient
        // The name "Droid" must match the Droid.setData calls in refresh and jsFormat.
        requireView().findViewById<WebView>(R.id.webView).addJavascriptInterface(jsInterface, "Droid")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requireView().findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            requireView().findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app's debuggable flag is
            // set.
            val isDebuggable = (requireView().context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            WebView.setWebContentsDebuggingEnabled(isDebuggable)
        }
        // Called last, so the presenter's first page load uses the clients and settings set above.
        presenter.onSetupComplete(webBundle)
    }

    override fun gotoPage(url: String) {
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    /**
     * In checkout mode the cart button places the order through CheckoutClickListener and the
     * total is hidden. Otherwise the button opens the cart.
     */
    override fun updateViewsIfCheckout(isCheckout: Boolean) {
        if (isCheckout) {
            requireView().findViewById<ImageView>(R.id.imgMenu).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.btnViewCart).setOnClickListener(CheckoutClickListener(this))
            requireView().findViewById<AppCompatButton>(R.id.btnViewCart).setText(R.string.place_order)
            requireView().findViewById<TextView>(R.id.txtCartTotal).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.imgMenu).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.btnViewCart).setOnClickListener {
                updateCart(true)
            }
            requireView().findViewById<AppCompatButton>(R.id.btnViewCart).setText(R.string.view_cart)
            requireView().findViewById<TextView>(R.id.txtCartTotal).visibility = View.VISIBLE
        }
    }

    override fun executeJS(js: String) {
        // evaluateJavascript needs API 19. Below that, the script runs as a javascript: URL posted
        // to the WebView's queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            requireView().findViewById<WebView>(R.id.webView).evaluateJavascript(js, null)
        } else {
            requireView().findViewById<WebView>(R.id.webView).post {
                // For example, js "f()" becomes "javascript: f()".
                requireView().findViewById<WebView>(R.id.webView).loadUrl(java.lang.String.format("javascript: %s", js))
            }
        }
    }

    override fun updatePaymentLoader(isVisible: Boolean) {
        runInMainLooper {
            // The loader and the checkout bar are kept mutually exclusive: one is visible exactly
            // when the other is gone.
            requireView().findViewById<RelativeLayout>(R.id.paymentLoader).visibility = if (isVisible) View.VISIBLE else View.GONE
            requireView().findViewById<RelativeLayout>(R.id.checkoutView).visibility = if (isVisible) View.GONE else View.VISIBLE
        }
    }

    override fun updatePaymentLoaderText(text: String) {
        runInMainLooper {
            requireView().findViewById<TextView>(R.id.txtLoadingState).text = text
        }
    }

    override fun clearCache() {
        // The true argument also removes disk cache files. removeSessionCookie clears only session
        // cookies, so persistent cookies remain.
        requireView().findViewById<WebView>(R.id.webView).clearCache(true)
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.removeSessionCookie()
    }

    override fun clearCacheLater() {
        // Only sets the companion flag, which is shared by all instances and outlives this
        // fragment. Nothing here acts on it.
        clearWebCache = true
    }

    override fun updateCartText(total: String) {
        // An empty total is ignored, so the last shown value stays. This covers polls where the
        // page reports nothing.
        if (total.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.txtCartTotal).text = total
        }
    }

    override fun updateTitleText(title: String) {
        if (title.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.txtStoreName).text = title
        }
    }

    /**
     * With showButton false, only the checkout bar is hidden and isCartShown keeps its value.
     * Otherwise the flag read by onBackPressed is recorded. The header then swaps between the
     * store name and the "your cart" label with the close icon, and updateDrawer gets false while
     * the cart is open and true otherwise.
     */
    override fun toggleViewCartButton(showButton: Boolean, isCartShown: Boolean) {
        if (showButton) {
            this.isCartShown = isCartShown
            if (isCartShown) {
                getMainActivity()?.updateDrawer(false)
                requireView().findViewById<ImageView>(R.id.imgClose).visibility = View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.checkoutView).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtStoreName).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtYourCart).visibility = View.VISIBLE
            } else {
                getMainActivity()?.updateDrawer(true)
                requireView().findViewById<TextView>(R.id.txtStoreName).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtYourCart).visibility = View.GONE
                requireView().findViewById<ImageView>(R.id.imgClose).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.checkoutView).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.checkoutView).visibility = View.GONE
        }
    }

    override fun startRefreshing() {
        // Each call starts another self-reposting chain. A single removeCallbacks in onPause still
        // clears every one of them.
        refreshHandler.postDelayed(mRunnable, 500)
    }

    override fun updateProgressIndicator(progress: Int) {
        requireView().findViewById<ProgressBar>(R.id.progressBar).progress = progress
        // Once at 100, the bar is hidden, and nothing in this fragment shows it again for later
        // page loads.
        if (progress == 100)
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    override fun updateTheme() {
        // The cast needs the fragment to be attached, because a null activity cannot be cast to
        // Context.
        CurrentLocationMgr.setMainBackground(activity as Context, requireView().findViewById(R.id.imgBackground))
        CurrentLocationMgr.setLogoImage(activity as Context, requireView().findViewById(R.id.imgLogo))
        CurrentLocationMgr.setTextViewTheme(requireView().findViewById(R.id.txtLoadingState))
        CurrentLocationMgr.setCartTextViewColorTheme(requireView().findViewById(R.id.txtCartTotal))
        CurrentLocationMgr.setViewButtonTheme(requireView().findViewById(R.id.checkoutView))
        CurrentLocationMgr.setButtonTextColorTheme(requireView().findViewById(R.id.btnViewCart))
        CurrentLocationMgr.setTextViewTheme(requireView().findViewById(R.id.txtYourCart))
        CurrentLocationMgr.setTextViewTheme(requireView().findViewById(R.id.txtStoreName))
        CurrentLocationMgr.setImageViewTheme(requireView().findViewById(R.id.imgMenu))
        CurrentLocationMgr.setImageViewTheme(requireView().findViewById(R.id.imgClose))
    }

    /**
     * Every poll queues seven separate scripts. For example, jsFormat with cartTotal, innerText
     * and CART becomes Droid.setData(document.getElementById('cartTotal').innerText, 'CART'). If
     * an element is missing, only that one script fails, because each script is a separate
     * executeJS call.
     */
    @UiThread
    fun refresh() {
        runInMainLooper {
            executeJS(WebConstants.removeButtonJS())
            executeJS(String.format(jsFormat, "cartTotal", "innerText", "CART"))
            executeJS(String.format(jsFormat, "estTime", "value", "EST"))
            executeJS(String.format(jsFormat, "storeName", "value", "STORE"))
            executeJS(WebConstants.ajaxSendJS())
            executeJS(WebConstants.payJS())
            executeJS("Droid.setData(" + "\$('#wrap').hasClass('active')" + ",'WRAP')")
        }
    }

    // Hands a page element's property to the "Droid" JS interface under the given key
    private val jsFormat =
        "Droid.setData(document.getElementById('%s').%s, '%s')"

    /**
     * Written only by toggleViewCartButton when showButton is true, and read by onBackPressed.
     */
    var isCartShown = false

    /**
     * newInstance packs one of these into the bundle handed to the presenter.
     */
    enum class Type(var value: Int) {
        NORMAL(0),
        CUSTOM_PAGE(1),
        LOYALTY(2),
        REORDER(3),
        LOYALTY_REORDER(4),
    }

    /**
     * Both checks ask the presenter; onBackPressed uses them to leave back handling to the caller.
     */
    fun isCustomPage(): Boolean = presenter.getIsCustomPage()

    fun isLastPageShown(): Boolean = presenter.getIsLastPageShown()

    companion object {
        var clearWebCache = false

        val BDL_WEB_BUNDLE = "BDL_WEB_BUNDLE"

        // extraData may be null; it is stored with the type in a parcelable bundle under
        // BDL_WEB_BUNDLE, which onCreate reads back.
        fun newInstance(type: Type, extraData: String?): WebFragment {
            return WebFragment().apply {
                arguments = Bundle().also { it.putParcelable(BDL_WEB_BUNDLE, OOWebBundle(type, extraData)) }
            }
        }
    }
}
