package store.dpos.com.v2.ui.fragment

import androidx.fragment.app.Fragment

import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.util.CurrentLocationMgr

// Pickup or delivery and the order's timing, for the current store; the checkout reads and sets it
class PickupDeliveryFragment : Fragment() {
    companion object {
        private var pickup: Boolean? = null
        private var preOrdering: Boolean? = null
        private var estTime = ""
        private var initiallyShown = false
        private val store get() = CurrentLocationMgr.getCurrentLocation()

        // the customer's choice, else pickup unless the store only delivers
        fun isPickup() = pickup ?: (store?.pickup == true || store?.delivery != true)
        fun setIsPickup(isPickup: Boolean) { pickup = isPickup }
        // ordering ahead: by default while the store is closed but takes later orders
        fun isPreOrdering() = preOrdering ?: (store?.let { !it.is_open && it.allow_later } == true)
        fun setIsPreOrdering(isPreOrdering: Boolean) { preOrdering = isPreOrdering }
        // a later day is chosen
        fun isFutureOrdering() = NewCheckoutActivity.selectedDate?.isToday == false
        // no orders at all: the store is offline, or closed and taking none for later
        fun isOffline() = store?.let { it.offline || !it.is_open && !it.allow_later } ?: true
        fun isPickupShown() = store?.pickup == true
        fun isDeliveryShown() = store?.delivery == true
        // the order type the server takes
        fun getSelectionString() = if (isPickup()) "pickup" else "delivery"
        // "7:45 PM", the ready time of an ASAP order, from the last order time list
        fun getEstTimeString() = estTime
        fun setEstTimeString(est: String) { estTime = est }

        fun resetTimeSelection() {
            NewCheckoutActivity.selectedDate = null
            NewCheckoutActivity.selectedTime = null
            estTime = ""
        }

        fun resetSelection() {
            pickup = null
            preOrdering = null
            resetTimeSelection()
        }

        fun setHasInitiallyShown(shown: Boolean) { initiallyShown = shown }
    }
}
