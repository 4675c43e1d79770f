package store.dpos.com.v2.util

import android.content.Context
import com.google.gson.Gson
import retrofit2.Call
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.api.enqueue
import store.dpos.com.v2.model.cart.Cart
import store.dpos.com.v2.model.cart.CartItem
import store.dpos.com.v2.model.cart.CartRequest
import store.dpos.com.v2.model.menu.OOMenuItem
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import java.util.UUID

object CartUtil {
    interface CartCallback {
        fun onSuccess()
        fun onError(error: String)
    }

    private var cart = Cart()
    var hasUpsellShown = false
    // "cash" or "credit card" (NewCheckoutActivity.PaymentMethod.apiString): the server prices the cart for it
    var paymentType = "cash"
    var paymentNonce: String? = null

    fun getCart() = cart
    fun getUpsellItem() = cart.upsell
    fun getDriver_plu() = CurrentLocationMgr.getCurrentLocation()?.driver_plu

    fun addItem(item: OOMenuItem, callback: CartCallback) {
        cart.cart_array.items.add(CartItem(UUID.randomUUID().toString(), item.plu, item.validName, item.price ?: 0.0, menu_id = item.menu_id))
        validateCart(callback)
    }

    fun addDriverTip(context: Context, amount: Double, callback: CartCallback) {
        cart.cart_array.items.add(CartItem(UUID.randomUUID().toString(), getDriver_plu()!!, "Driver's Tip", amount))
        validateCart(callback)
    }

    // removes the line and its half-and-half halves
    fun removeItem(cartId: String?, callback: CartCallback) {
        cart.cart_array.items.removeAll { it.cartId == cartId || it.parent_id == cartId }
        validateCart(callback)
    }

    fun request() = CartRequest(
        TempDataMgr.getCustomerId(),
        if (PickupDeliveryFragment.isPickup()) null else TempDataMgr.getCurSelectedAddress()?.customer_suburb,
        paymentType, cart.promo_code, cart.cart_array.items, payment_nonce = paymentNonce
    )

    fun validateCart(callback: CartCallback) = update(ApiClient.api.validateCart(request()), callback)

    fun checkPromocode(code: String, callback: CartCallback) =
        update(ApiClient.api.checkPromo(request().also { it.promo_code = code }), callback)

    // An answer to a request sent before the last resetCart is dropped, so a placed order's cart stays empty.
    private var resets = 0
    // Answers may come back out of order: one to an earlier request than the last applied answer is not applied, so a
    // deleted line does not come back.
    private var sent = 0
    private var applied = 0

    private fun update(call: Call<Cart>, callback: CartCallback) {
        val sentAfter = resets
        val number = ++sent
        call.enqueue({ callback.onError(it) }) {
            if (sentAfter == resets) {
                if (number > applied) {
                    cart = it
                    applied = number
                }
                callback.onSuccess()
            }
        }
    }

    // what counts toward deal and promo minimums: lines other than deals and the tip, without line `except` and its halves
    private fun spend(except: String) = cart.cart_array.items
        .filter { it.deal_min == null && it.plu != getDriver_plu() && it.cartId != except && it.parent_id != except }
        .sumOf { it.lineTotal }

    private fun drops(min: Double?, cartId: String) = min != null && spend("") >= min && spend(cartId) < min

    fun hasDealToRemove(cartId: String) = cart.cart_array.items.any { drops(it.deal_min, cartId) }
    fun hasPromoItemToDelete(cartId: String) = cart.promo_code != null && drops(cart.promo_min, cartId)

    fun getCartArrayJSON(): String = Gson().toJson(cart.cart_array.items)
    fun getTotalPriceForView() = "$%.2f".format(cart.cart_array.total + (cart.delivery_fee?.toDoubleOrNull() ?: 0.0))

    fun resetPaymentNonce() {
        paymentNonce = null
        paymentType = "cash"
    }

    fun resetCart() {
        resets++
        cart = Cart()
        hasUpsellShown = false
    }
}
