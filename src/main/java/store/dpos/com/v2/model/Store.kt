/*
 * Store settings as read from the store endpoint: ordering modes, payment kinds, open state, time
 * estimates, deliverable streets and theme. Gson fills the fields by name, and every field has a
 * default.
 */
package store.dpos.com.v2.model

import com.google.android.gms.maps.model.LatLng

class Store(
    var client_id: Int = 0,
    var client_code: String? = null,
    var storeName: String? = null,
    var completeAddress: String? = null,
    var clientPhone: String? = null,
    var lat: Double = 0.0,
    var lng: Double = 0.0,
    var pickup: Boolean = false,
    var delivery: Boolean = false,
    var cash: Boolean = false,
    var card: Boolean = false,
    var offline: Boolean = false,
    var is_open: Boolean = false,
    var allow_later: Boolean = false,
    var est_pickup: Int = 0,
    var est_delivery: Int = 0,
    var driver_plu: String? = null,
    var streets: List<StoreStreet> = listOf(),
    var theme_color: String? = null,
    var text_color: String? = null,
    var button_text_color: String? = null,
    var background_image: String? = null,
    var logo_image: String? = null
) {
    /**
     * Builds a new LatLng on each read; with no data it is 0,0.
     */
    val latLng get() = LatLng(lat, lng)
}
