/*
 * A saved delivery address. Its coordinates are kept as text and turned into a map position, and
 * its one-line form is what the geocode endpoint receives.
 */
package store.dpos.com.v2.model.customer

import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

class CustomerAddress(
    var details_id: Int? = null,
    var customer_unit: String? = null,
    var customer_street_number: String? = null,
    var customer_street_name: String? = null,
    var customer_suburb: String? = null,
    var customer_postcode: String? = null,
    var lat: String? = null,
    var lng: String? = null
) : Serializable {
    val latLng get() = if (lat.isNullOrEmpty() || lng.isNullOrEmpty()) null else LatLng(lat!!.toDouble(), lng!!.toDouble())

    // "2/12 Main St, Richmond 3121": the server geocodes this same form
    fun completeAddress() =
        (if (customer_unit.isNullOrEmpty()) "" else "$customer_unit/") + "$customer_street_number $customer_street_name, $customer_suburb" +
            (if (customer_postcode.isNullOrEmpty()) "" else " $customer_postcode")
}
