/*
 * Checks the address entry screen reached from checkout: its street spinner, saving a new address
 * back into checkout with its delivery fee, and refusing blank fields. The first test passes the
 * started intent and the result code between the two activities by hand, because Robolectric does
 * not start or return them itself.
 */
package store.dpos.com.address

import android.widget.TextView
import kotlinx.android.synthetic.main.activity_address_details.*
import kotlinx.android.synthetic.main.activity_new_checkout.*
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.dpos.com.TestServer
import store.dpos.com.map.openCheckout
import store.dpos.com.v2.ui.activity.AddressDetailsActivity

@RunWith(RobolectricTestRunner::class)
class AddressDetailsTest {
    private fun save(details: AddressDetailsActivity, number: String, postcode: String) = with(details) {
        edtStreetNumber.setText(number)
        edtPostcode.setText(postcode)
        btnSaveAddress.performClick()
    }

    @Test
    fun savedAddressShowsInCheckoutWithFee() {
        val checkout = openCheckout("3", false)
        TestServer.waitFor { checkout.txtNoAddress.isShown }
        checkout.txtNoAddress.performClick()
        // The tap starts AddressDetailsActivity; this intent builds it and later routes its result
        // back to checkout.
        val request = shadowOf(checkout).nextStartedActivity
        val details = Robolectric.buildActivity(AddressDetailsActivity::class.java, request).setup().get()
        val spinner = details.spnStreet
        assertEquals("Swan St, Richmond|Bridge Rd, Richmond|Church St, Cremorne|Johnston St, Abbotsford",
            (0 until spinner.count).joinToString("|") { (spinner.adapter.getDropDownView(it, null, spinner) as TextView).text })
        spinner.setSelection(2)
        // The selection reaches the shown view only through the looper, so the test waits for it.
        TestServer.waitFor { (spinner.selectedView as TextView).text == "Church St, Cremorne" }
        save(details, "7", "3121")
        TestServer.waitFor { details.isFinishing }
        shadowOf(checkout).receiveResult(request, shadowOf(details).resultCode, null)
        // The address text joins number, street and postcode: "7" + "Church St, Cremorne" +
        // "3121".
        TestServer.waitFor { checkout.txtAddress.text == "7 Church St, Cremorne 3121" && checkout.txtDeliveryFee.text == "$5.50" && checkout.addresses!![0].latLng != null }
    }

    @Test
    fun anEmptyFieldIsRefused() {
        openCheckout("1", false)
        val details = Robolectric.buildActivity(AddressDetailsActivity::class.java).setup().get()
        // A single space counts as empty. Toasts are reset so each check reads its own.
        for ((number, postcode) in listOf("" to "3121", "7" to " ")) {
            ShadowToast.reset()
            save(details, number, postcode)
            assertEquals("Please enter a number, street and postcode.", ShadowToast.getTextOfLatestToast())
        }
    }
}
