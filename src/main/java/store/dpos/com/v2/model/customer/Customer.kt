/*
 * Customer profile; savePhone posts it back with the number. phoneNumber starts empty, not null.
 */
package store.dpos.com.v2.model.customer

class Customer(
    var customer_id: String = "",
    var firstName: String? = null,
    var lastName: String? = null,
    var email: String? = null,
    var phoneNumber: String? = "",
    var isGuest: Boolean = false
)
