package store.dpos.com.v2.ui.mvp.contract

import android.app.Activity

import store.dpos.com.v2.model.customer.Customer
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.model.googlemap.GoogleLatLng
import store.dpos.com.v2.model.ordertime.OrderTimeList
import store.dpos.com.v2.ui.activity.NewCheckoutActivity

/**
 * The checkout screen's MVP pair; NewCheckoutPresenter is the presenter side. The view side covers
 * messages, the address and time loaders and their retry controls, map markers, the payment
 * drop-in and the order's outcome. The presenter side loads addresses and order times, reprices
 * the cart for a promo code, payment method or address, and places the order.
 */
interface NewCheckoutContract {
    interface View : BaseContract.View {
        fun showMessage(message: String)
        fun showMessage(message: Int)
        fun loadDefaultPaymentMethod(token: String)
        fun reloadData()
        fun showAlert()
        fun resetPromocode()
        fun hideRequestTime()
        fun updateSelectedDateViews()
        fun updateDeliveryFee()
        fun showOrderStatusPage(orderId: String)
        fun finishOrdering(isSuccess: Boolean)
        fun showConfirmationSuccess()
        fun showConfirmationFail()
        fun showDropIn(clientToken: String)
        fun resetPaymentMethod()
        fun showAddresses(addresses: List<CustomerAddress>)
        /**
         * show is true when the first date's first slot is ASAP; estTime may be empty.
         */
        fun updateASAP(show: Boolean, estTime: String)
        fun updateDateList(dateList: OrderTimeList)
        fun showLoadingScreen(message: String)
        fun showLoadingIndicator()
        fun hideLoadingScreen()
        fun updateAddressRetry(show: Boolean)
        fun updateTimeRetry(show: Boolean)
        fun showTimeLoader()
        fun hideTimeLoader()
        fun showNoAddressAvailable()
        fun showAddressLoader()
        fun hideAddressLoader()
        fun drawMarkerFromGoogle(googleLatLng: GoogleLatLng, isStore: Boolean)
        fun updatePhoneNumber(phoneNumber: String?)
    }

    interface Presenter : BaseContract.Presenter {
        fun loadOrderTime()
        fun loadAddresses()
        fun checkAddresses()
        fun setupRequestTime()
        fun checkPromocode(code: String, activity: Activity)
        fun generateClientToken()
        fun generateClientTokenForDefaultPayment()
        /**
         * callback runs after the cart is revalidated, on success and after any error.
         */
        fun selectPaymentMethod(method: NewCheckoutActivity.PaymentMethod, callback: () -> Unit)
        fun updateAddress(address: CustomerAddress)
        fun loadStoreInfoWithAddress(street: String, suburb: String)
        /**
         * addressId is sent only for delivery; notes are trimmed; the rest go into the order
         * request as given.
         */
        fun processOrder(paymentType: String, nonce: String?, notes: String?, addressId: Int?, requestTime: String?, futureDate: String?)
        fun getGoogleLatLng(address: String, isPickup: Boolean)
        fun deleteItem(cartId: String?)
        fun savePhoneNumber(customer: Customer)
    }
}
