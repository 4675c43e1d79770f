/*
 * Reads the Order extra, shows its type and time, then waits for the map. onMapReady places one
 * marker and centres the map on it at zoom 16.
 */
package store.dpos.com.v2.ui.activity

import android.os.Bundle

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import kotlinx.android.synthetic.main.activity_expanded_map.*

import store.dpos.com.R
import store.dpos.com.v2.model.Order
import store.dpos.com.v2.util.CurrentLocationMgr

// The order's place on a full map: the delivery address, or the store for pickup, with the order's mode and time.
class ExpandedMapActivity : BaseActivity(), OnMapReadyCallback {
    companion object {
        val BDL_ORDER = "BDL_ORDER"
    }

    private lateinit var order: Order

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expanded_map)
        // The caller must put an Order under BDL_ORDER; the cast fails otherwise.
        order = intent.getSerializableExtra(BDL_ORDER) as Order
        txtMapOrder.text = getString(R.string.map_order, order.order_type, order.requested_time)
        (supportFragmentManager.findFragmentById(R.id.fragmentExpandedMap) as SupportMapFragment).getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        // Needs the store already loaded by CurrentLocationMgr; the !! throws if it is not.
        val store = CurrentLocationMgr.getCurrentLocation()!!
        // Any type other than "delivery", in any letter case, is treated as pickup and shows the
        // store.
        val delivery = order.order_type.equals("delivery", true)
        // Delivery orders must carry both lat and lng.
        val position = if (delivery) LatLng(order.lat!!, order.lng!!) else store.latLng
        map.addMarker(MarkerOptions().position(position).title(if (delivery) order.delivery_address else store.storeName))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16f))
    }
}
