/*
 * Reads the new address from the form and disables the save button. It geocodes the one-line
 * address, then posts the address with the coordinates. Both steps share one failure handler,
 * which re-enables the button and shows the message. On success the new id goes to
 * NewCheckoutActivity and the screen closes with RESULT_OK.
 */
package store.dpos.com.v2.ui.activity

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_address_details.*

import store.dpos.com.R
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.api.enqueue
import store.dpos.com.v2.model.StoreStreet
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.ui.adapter.AccountStreetArrayAdapter
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr

// A new delivery address on one of the store's streets, saved with its geocoded position (checkout's map needs one).
class AddressDetailsActivity : BaseActivity() {
    /**
     * Read again on each use, so the spinner index is always matched against the current store's
     * street list.
     */
    private val streets get() = CurrentLocationMgr.getCurrentLocation()?.streets ?: listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_details)
        spnStreet.adapter = AccountStreetArrayAdapter<StoreStreet>(this, R.layout.item_street, streets)
        btnSaveAddress.setOnClickListener { save() }
    }

    private fun save() {
        // getOrNull gives null when the list is empty or nothing is selected (-1).
        val street = streets.getOrNull(spnStreet.selectedItemPosition)
        val number = edtStreetNumber.text.toString().trim()
        val postcode = edtPostcode.text.toString().trim()
        // showMessage returns Unit, so this line shows the prompt and ends save.
        if (street == null || number.isEmpty() || postcode.isEmpty()) return showMessage(R.string.address_missing)
        val address = CustomerAddress(null, edtUnit.text.toString().trim(), number, street.street, street.suburb, postcode)
        val api = ApiClient.api
        val fail = { error: String ->
            btnSaveAddress.isEnabled = true
            showMessage(error)
        }
        btnSaveAddress.isEnabled = false
        api.geocode(address.completeAddress()).enqueue(fail) { position ->
            address.lat = position.lat.toString()
            address.lng = position.lng.toString()
            // Needs a customer id; the !! throws when TempDataMgr has none.
            api.addAddress(TempDataMgr.getCustomerId()!!, address).enqueue(fail) {
                // Checkout reloads its addresses on return and selects this one.
                NewCheckoutActivity.selectedAddressId = it.details_id
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
