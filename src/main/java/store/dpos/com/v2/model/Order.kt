/*
 * Order choices passed to the map screen as a Serializable intent extra.
 */
package store.dpos.com.v2.model

import java.io.Serializable

class Order : Serializable {
    var order_type: String? = null
    var requested_time: String? = null
    var delivery_address: String? = null
    var lat: Double? = null
    var lng: Double? = null
}
