/*
 * Shows the checkout activity's saved addresses as a single-choice list. Tapping one hands that
 * address to the listener and closes the dialog; every dismissal, whether by a tap or by backing
 * out, then calls onAddressDialogDismiss.
 */
package store.dpos.com.v2.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import store.dpos.com.R
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.ui.activity.NewCheckoutActivity

class AddressDialogFragment : DialogFragment() {
    interface OnAddressDialogDismissListener {
        fun onAddressDialogDismiss()
        fun onAddressSelected(address: CustomerAddress)
    }

    private var listener: OnAddressDialogDismissListener? = null

    fun setOnAddressDialogDismissListener(l: OnAddressDialogDismissListener) { listener = l }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The host must be NewCheckoutActivity, or the cast throws; a null address list shows an
        // empty list.
        val addresses = (activity as NewCheckoutActivity).addresses.orEmpty()
        // When no address matches selectedAddressId, indexOfFirst gives -1 and no row starts
        // checked.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.select_address)
            .setSingleChoiceItems(addresses.map { it.completeAddress() }.toTypedArray(),
                addresses.indexOfFirst { it.details_id == NewCheckoutActivity.selectedAddressId }) { d, i ->
                listener?.onAddressSelected(addresses[i])
                d.dismiss()
            }.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onAddressDialogDismiss()
    }
}
