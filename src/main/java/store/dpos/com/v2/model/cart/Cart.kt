/*
 * Cart data exchanged with the server. CartItem is one line, and CartArray holds the lines with
 * their money totals. Cart adds the server's fee, errors, logs and promo results, and CartRequest
 * is what the app sends. The halves of a half-and-half line point at their parent through
 * parent_id.
 */
package store.dpos.com.v2.model.cart

import store.dpos.com.v2.model.menu.OOMenuItem
import java.io.Serializable

// parent_id: cartId of the half-and-half line this half belongs to; deal_min: spend the other lines need for this deal
class CartItem(
    var cartId: String? = null,
    var plu: String = "",
    var description: String = "",
    var price: Double = 0.0,
    var quantity: Int = 1,
    var menu_id: Long? = null,
    var parent_id: String? = null,
    var isFreeDeal: Boolean = false,
    var non_discountable: Boolean = false,
    var deal_min: Double? = null
) : Serializable {
    val lineTotal get() = price * quantity
}

class CartArray(
    var items: ArrayList<CartItem> = arrayListOf(),
    var subtotal: Double = 0.0,
    var discount: Double = 0.0,
    var surcharge: Double = 0.0,
    var total: Double = 0.0
) {
    fun recountTotal() {
        subtotal = items.sumOf { it.lineTotal }
        // The discount can only bring the amount down to zero, and the surcharge is added after
        // that: subtotal 10, discount 15 and surcharge 2 give a total of 2.
        total = maxOf(0.0, subtotal - discount) + surcharge
    }
    val isOrderTotalZero get() = subtotal == 0.0
    /**
     * Checks total, not subtotal: with no surcharge, a discount can bring total to zero while
     * subtotal stays positive.
     */
    val isLoyaltyAndTotalZero get() = total == 0.0
    /**
     * Lists each top-level line followed by its halves, so [A, B, half of A] gives [A, half of A,
     * B]. A half whose parent is not in the list is left out.
     */
    val parentedItemsWithHalfHalf get() = items.filter { it.parent_id == null }.flatMap { p -> listOf(p) + items.filter { it.parent_id == p.cartId } }
}

class Cart(
    var cart_array: CartArray = CartArray(),
    var delivery_fee: String? = null,
    var errors: ArrayList<String> = arrayListOf(),
    var logs: ArrayList<String> = arrayListOf(),
    var upsell: OOMenuItem? = null,
    var free_item_special: OOMenuItem? = null,
    var promo_code: String? = null,
    var promo_min: Double? = null
) {
    /**
     * A null or non-numeric fee counts as zero.
     */
    val isDeliveryFeeZero get() = (delivery_fee?.toDoubleOrNull() ?: 0.0) == 0.0
    fun hasErrors() = errors.isNotEmpty()
    val errorString get() = errors.joinToString("\n")
    /**
     * True only when a promo code is set and at least one line is excluded from discounts.
     */
    fun hasNonDiscountable() = promo_code != null && cart_array.items.any { it.non_discountable }
    fun hasLogs() = logs.isNotEmpty()
    val logString get() = logs.joinToString("\n")
}

// body of cart validation, promo check and order placing; the order fields are set only to place an order
class CartRequest(
    var customer_id: String? = null,
    var suburb: String? = null,
    var payment_type: String? = null,
    var promo_code: String? = null,
    var items: List<CartItem> = listOf(),
    var order_type: String? = null,
    var payment_nonce: String? = null,
    var notes: String? = null,
    var address_id: Int? = null,
    var request_time: String? = null,
    var future_date: String? = null
)
