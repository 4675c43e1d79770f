/*
 * Holds one promo code text as a compile-time constant.
 */
package store.dpos.com.v2.model

class Constants {
    companion object {
        const val ENABLE_CASH_PROMOCODE = "ENABLECASH"
    }
}
