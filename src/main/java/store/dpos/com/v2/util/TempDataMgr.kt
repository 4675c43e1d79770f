/*
 * Keeps the signed-in customer, the chosen address, cached orders, loyalty and a few flags in one
 * process-wide object that any screen can read or change. CurrentLocationMgr.load sets the
 * customer.
 */
package store.dpos.com.v2.util

import store.dpos.com.v2.model.Order
import store.dpos.com.v2.model.customer.Customer
import store.dpos.com.v2.model.customer.CustomerAddress

object TempDataMgr {
    /**
     * Plain flags with no logic here. The checkout tests reset hasValidToken before each test
     * because this object can outlive a single test.
     */
    var isCashEnableFromPromocode = false
    var hasPaymentTypeReselected = false
    var hasValidToken = false
    private var customer: Customer? = null
    private var curSelectedAddress: CustomerAddress? = null
    private var orders: List<Order>? = null
    private var loyalty: Int? = null

    fun getCurrentCustomer() = customer
    fun setCurrentCustomer(c: Customer?) { customer = c }
    fun getCustomerId() = customer?.customer_id
    /**
     * Does nothing when no customer is set.
     */
    fun setCustomerPhone(phone: String) { customer?.phoneNumber = phone }
    fun getCurSelectedAddress() = curSelectedAddress
    fun setCurSelectedAddress(address: CustomerAddress?) { curSelectedAddress = address }

    // cached order history and loyalty points; cleared after an order so they are fetched again
    fun getOrders() = orders
    fun setOrders(o: List<Order>?) { orders = o }
    fun getLoyalty() = loyalty
    fun setLoyalty(points: Int?) { loyalty = points }
}
