/*
 * Drives the checkout screen: it loads addresses and order times, reprices the cart through
 * CartUtil when the payment method, promo code, address or lines change, fetches payment client
 * tokens, and places the order. Server calls go through enqueue, with the error lambda first and
 * the success lambda last. attachView starts the flow: addresses for delivery unless the customer
 * is a guest, then order times, then a cart check. Addresses and the in-flight flags live here;
 * the pickup choice, times and cart are static and shared with other screens.
 */
package store.dpos.com.v2.ui.mvp.presenter

import android.app.Activity

import javax.inject.Inject

import store.dpos.com.R
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.api.enqueue
import store.dpos.com.v2.model.customer.Customer
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.ui.activity.BaseActivity
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.ui.mvp.contract.NewCheckoutContract
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr

class NewCheckoutPresenter @Inject constructor(val view: NewCheckoutContract.View) : NewCheckoutContract.Presenter {
    private val api get() = ApiClient.api
    // the customer's addresses once loaded; the flags keep a second load from starting while one is out
    private var addresses: List<CustomerAddress>? = null
    private var loadingAddresses = false
    private var loadingTimes = false

    /**
     * An error is shown first, and onDone runs either way, so a reload still follows a failed
     * check.
     */
    private fun cartCallback(onDone: () -> Unit) = object : CartUtil.CartCallback {
        override fun onSuccess() = onDone()

        override fun onError(error: String) {
            view.showMessage(error)
            onDone()
        }
    }

    override fun attachView() {
        // A null customer is not counted as a guest and still gets addresses checked.
        if (!PickupDeliveryFragment.isPickup() && TempDataMgr.getCurrentCustomer()?.isGuest != true) checkAddresses()
        setupRequestTime()
        CartUtil.validateCart(cartCallback {
            view.reloadData()
            // a free item the cart has earned but not yet taken
            val cart = CartUtil.getCart()
            // For example, free_item_special set and no isFreeDeal line shows the alert; once a
            // free line is in, it doesn't.
            if (cart.free_item_special != null && cart.cart_array.items.none { it.isFreeDeal }) view.showAlert()
        })
    }

    override fun loadAddresses() {
        loadingAddresses = true
        view.updateAddressRetry(false)
        view.showAddressLoader()
        // A missing customer id is sent as an empty string.
        api.getAddresses(TempDataMgr.getCustomerId().orEmpty()).enqueue({
            // After a failure addresses stays null, so the next checkAddresses starts a new load.
            loadingAddresses = false
            view.hideAddressLoader()
            view.updateAddressRetry(true)
        }) {
            loadingAddresses = false
            // An empty answer is cached too, so later checks show the no-address state without
            // asking the server again.
            addresses = it
            view.hideAddressLoader()
            if (it.isEmpty()) view.showNoAddressAvailable() else view.showAddresses(it)
        }
    }

    override fun checkAddresses() {
        // Cached empty shows no-address; nothing cached and nothing out starts a load; a cached
        // non-empty list does nothing here.
        if (addresses?.isEmpty() == true) view.showNoAddressAvailable()
        else if (addresses == null && !loadingAddresses) loadAddresses()
    }

    override fun setupRequestTime() {
        // Unlike addresses, times aren't cached; each call loads again unless a load is already
        // out.
        if (!loadingTimes) loadOrderTime()
    }

    override fun loadOrderTime() {
        loadingTimes = true
        view.updateTimeRetry(false)
        view.showTimeLoader()
        // Times depend on the order type, so switching between pickup and delivery needs a new
        // call.
        api.getOrderTimes(PickupDeliveryFragment.getSelectionString()).enqueue({
            loadingTimes = false
            view.updateTimeRetry(true)
        }) {
            loadingTimes = false
            view.hideTimeLoader()
            val est = it.est_time.orEmpty()
            // Stored for getEstTimeString; a missing est_time becomes empty.
            PickupDeliveryFragment.setEstTimeString(est)
            view.updateDateList(it)
            // No dates or no slots give false.
            view.updateASAP(it.dates.firstOrNull()?.time?.firstOrNull()?.isASAP == true, est)
            // A null store or one not taking later orders loses the request-time control.
            if (CurrentLocationMgr.getCurrentLocation()?.allow_later != true) view.hideRequestTime()
        }
    }

    override fun checkPromocode(code: String, activity: Activity) {
        (activity as? BaseActivity)?.showLoadingIndicator(R.string.checking_promocode)
        // The indicator appears only when the activity is a BaseActivity; the check runs either
        // way.
        CartUtil.checkPromocode(code, object : CartUtil.CartCallback {
            override fun onSuccess() {
                (activity as? BaseActivity)?.hideLoadingIndicator()
                view.reloadData()
            }

            override fun onError(error: String) {
                (activity as? BaseActivity)?.hideLoadingIndicator()
                view.showMessage(error)
                view.resetPromocode()
            }
        })
    }

    // a client token makes TempDataMgr.hasValidToken true; without one the payment choice falls back
    private fun clientToken(onToken: (String) -> Unit) = api.getClientToken().enqueue({
        view.showMessage(it)
        view.resetPaymentMethod()
    }) {
        // Set before onToken, so the receiver already sees a valid token.
        TempDataMgr.hasValidToken = true
        onToken(it.getValue("token"))
    }

    /**
     * Both token calls share the error path and differ only in where the token goes: the drop-in
     * here, the default method below.
     */
    override fun generateClientToken() = clientToken(view::showDropIn)

    override fun generateClientTokenForDefaultPayment() = clientToken(view::loadDefaultPaymentMethod)

    // the server prices the cart for the method (a card surcharge)
    override fun selectPaymentMethod(method: NewCheckoutActivity.PaymentMethod, callback: () -> Unit) {
        // Set before validateCart, which builds its request from paymentType.
        CartUtil.paymentType = method.apiString
        CartUtil.validateCart(cartCallback(callback))
    }

    override fun updateAddress(address: CustomerAddress) {
        // Stored first: CartUtil.request reads this address's suburb for delivery orders.
        TempDataMgr.setCurSelectedAddress(address)
        loadStoreInfoWithAddress(address.customer_street_name.orEmpty(), address.customer_suburb.orEmpty())
    }

    override fun loadStoreInfoWithAddress(street: String, suburb: String) {
        // On error only a message shows; the fee and cart keep their values.
        api.getDeliveryFee(street, suburb).enqueue(view::showMessage) {
            // Read by getTotalPriceForView, which counts a missing or non-numeric fee as 0.
            CartUtil.getCart().delivery_fee = it["delivery_fee"]
            view.updateDeliveryFee()
            view.reloadData()
        }
    }

    override fun processOrder(paymentType: String, nonce: String?, notes: String?, addressId: Int?, requestTime: String?, futureDate: String?) {
        view.showLoadingScreen(ApiClient.context.getString(R.string.placing_order))
        val pickup = PickupDeliveryFragment.isPickup()
        // Starts from the cart request (customer, suburb, lines, promo code, nonce) and overwrites
        // the order fields; the given paymentType replaces CartUtil's.
        val request = CartUtil.request().apply {
            order_type = PickupDeliveryFragment.getSelectionString()
            payment_type = paymentType
            payment_nonce = nonce
            this.notes = notes?.trim()
            // For example, a pickup order with addressId 12 sends null.
            address_id = if (pickup) null else addressId
            request_time = requestTime
            future_date = futureDate
        }
        api.placeOrder(request).enqueue({
            // Set on both outcomes, before the view is updated.
            MainActivity.isOrderProcessCompleted = true
            view.hideLoadingScreen()
            view.showMessage(it)
            view.showConfirmationFail()
        }) {
            MainActivity.isOrderProcessCompleted = true
            view.hideLoadingScreen()
            // The server's order_id opens its status page before finishOrdering reports success.
            view.showOrderStatusPage(it.getValue("order_id"))
            view.finishOrdering(true)
        }
    }

    // an address the server can't place gets no marker
    override fun getGoogleLatLng(address: String, isPickup: Boolean) =
        api.geocode(address).enqueue({}) {
            // The selected address keeps its position: the order that the expanded map shows is made from it.
            if (!isPickup) TempDataMgr.getCurSelectedAddress()?.apply { lat = "${it.lat}"; lng = "${it.lng}" }
            // isPickup is passed as the view's isStore flag.
            view.drawMarkerFromGoogle(it, isPickup)
        }

    /**
     * The line's halves go too; the view reloads after the answer, or after an error message.
     */
    override fun deleteItem(cartId: String?) = CartUtil.removeItem(cartId, cartCallback(view::reloadData))

    override fun savePhoneNumber(customer: Customer) =
        api.savePhone(customer.customer_id, customer).enqueue(view::showMessage) { view.showConfirmationSuccess() }
}
