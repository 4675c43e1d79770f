/*
 * Robolectric tests of the checkout map. openCheckout sets the checkout's static address and time,
 * starts TestServer, saves the customer id in default shared preferences, sets pickup or delivery,
 * clicks the main screen's cart button and builds the activity that click started. expand waits
 * for the single marker and an order time, drags on the map and opens the resulting screen to read
 * its order text. The statics outlive each test, so every opening sets them first.
 */
package store.dpos.com.map

import android.preference.PreferenceManager
import android.view.MotionEvent.*
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.LatLng
import kotlinx.android.synthetic.main.activity_expanded_map.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_new_checkout.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.v2.ui.activity.*
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment

// checkout opened by MainActivity's cart button
fun openCheckout(customer: String, pickup: Boolean, addressId: Int? = null): NewCheckoutActivity {
    // These are set before TestServer and the activity start; a null time is what expand later
    // waits to see filled.
    NewCheckoutActivity.selectedAddressId = addressId
    NewCheckoutActivity.selectedTime = null
    TestServer.start()
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("customer_id", customer).commit()
    val main = TestServer.mainScreen().get()
    PickupDeliveryFragment.setIsPickup(pickup)
    main.btnCart.performClick()
    // The checkout is built from the Intent the cart click queued on the main activity's shadow,
    // so it gets that Intent's extras.
    return Robolectric.buildActivity(NewCheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
}

fun touchMap(checkout: NewCheckoutActivity, vararg actions: Int) = actions.forEach {
    // Each action becomes one MotionEvent at (5, 5) with times 0, sent straight to the map
    // fragment's view; the !! throw if the fragment or its view is missing.
    checkout.supportFragmentManager.findFragmentById(R.id.fragmentMap)!!.view!!.dispatchTouchEvent(obtain(0, 0, it, 5f, 5f, 0))
}

/**
 * True only with exactly one marker at exactly that position; LatLng compares its doubles exactly.
 */
fun waitForMarker(map: () -> GoogleMap?, at: LatLng) = TestServer.waitFor { map()?.markers?.singleOrNull()?.position == at }

@RunWith(RobolectricTestRunner::class)
class CheckoutMapTest {
    private fun expand(checkout: NewCheckoutActivity, at: LatLng): String {
        waitForMarker({ checkout.googleMap }, at)
        TestServer.waitFor { NewCheckoutActivity.selectedTime != null }
        // The down, move, up sequence must start exactly one activity: its Intent is taken and the
        // queue must then be empty.
        touchMap(checkout, ACTION_DOWN, ACTION_MOVE, ACTION_UP)
        val intent = shadowOf(checkout).nextStartedActivity
        assertNull(shadowOf(checkout).nextStartedActivity)
        val expanded = Robolectric.buildActivity(ExpandedMapActivity::class.java, intent).setup().get()
        var map: GoogleMap? = null
        (expanded.supportFragmentManager.findFragmentById(R.id.fragmentExpandedMap) as SupportMapFragment).getMapAsync { map = it }
        waitForMarker({ map }, at)
        return expanded.txtMapOrder.text.toString()
    }

    @Test
    fun deliveryMarksAddressAndExpands() {
        assertTrue(expand(openCheckout("1", false), LatLng(-37.8255, 144.995)).startsWith("delivery", true))
    }

    @Test
    fun pickupAndGeocodedMarkers() {
        expand(openCheckout("1", true), LatLng(-37.8251, 144.9981))
        val delivery = openCheckout("1", false, 2)
        waitForMarker({ delivery.googleMap }, LatLng(-37.83, 144.9968))
    }

    @Test
    fun touchWithoutTimeOrAddressIsRefused() {
        val pickup = openCheckout("1", true)
        // The time is cleared after the checkout opened, so the touch meets no time whatever the
        // screen picked.
        NewCheckoutActivity.selectedTime = null
        touchMap(pickup, ACTION_DOWN)
        assertEquals("Please select order time", ShadowToast.getTextOfLatestToast())
        val noAddress = openCheckout("2", false)
        // The wait ensures a time is set, so the toast can only be about customer 2's missing
        // address.
        TestServer.waitFor { NewCheckoutActivity.selectedTime != null && noAddress.txtNoAddress.isShown }
        touchMap(noAddress, ACTION_DOWN)
        assertEquals("Please enter an address", ShadowToast.getTextOfLatestToast())
    }
}
