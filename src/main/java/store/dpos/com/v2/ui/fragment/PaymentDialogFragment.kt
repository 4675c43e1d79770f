/*
 * Builds the rows from the store's flags each time the dialog is created and shows them as a
 * single-choice list. A tap hands the row's method and cash type to the listener and closes the
 * dialog. The companion's selectedPayment holds the choice across instances and pre-checks that
 * row the next time.
 */
package store.dpos.com.v2.ui.fragment

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import store.dpos.com.R
import store.dpos.com.v2.ui.activity.NewCheckoutActivity.PaymentMethod
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr

// What the store accepts: the card brands (the drop-in takes the card) and cash, paid as cash or by EFTPOS on delivery
class PaymentDialogFragment : DialogFragment() {
    interface OnPaymentSelectedListener {
        fun onPaymentTypeSelected(paymentType: PaymentMethod, cashPaymentType: String?)
    }

    /**
     * One row: its string resource, the method handed on, the cash type (null for cards), and the
     * number stored in selectedPayment.
     */
    private class Option(val label: Int, val method: PaymentMethod, val cashType: String?, val index: Int)

    private var listener: OnPaymentSelectedListener? = null

    fun setOnPaymentSelectedListener(listener: OnPaymentSelectedListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val options = mutableListOf<Option>()
        if (CurrentLocationMgr.showCard) options += listOf(Option(R.string.pay_visa, PaymentMethod.CARD, null, 1),
            Option(R.string.pay_mastercard, PaymentMethod.CARD, null, 2), Option(R.string.pay_paypal, PaymentMethod.CARD, null, 3))
        // A promo code can open cash where the store doesn't offer it; both rows go out as CASH,
        // told apart by the cash type string.
        if (CurrentLocationMgr.showCash || TempDataMgr.isCashEnableFromPromocode) options += listOf(
            Option(R.string.pay_cash, PaymentMethod.CASH, "CASH", 4), Option(R.string.pay_eftpos, PaymentMethod.CASH, "EFTPOS", 4))
        // With selectedPayment 0, or a value with no row listed, indexOfFirst gives -1 and no row
        // starts checked.
        return AlertDialog.Builder(requireContext()).setTitle(R.string.pay_title)
            .setSingleChoiceItems(options.map { getString(it.label) }.toTypedArray(), options.indexOfFirst { it.index == selectedPayment }) { _, i ->
                val option = options[i]
                // a card counts as chosen once the drop-in hands back its result
                if (option.method == PaymentMethod.CASH) selectedPayment = option.index
                listener?.onPaymentTypeSelected(option.method, option.cashType)
                dismiss()
            }.create()
    }

    companion object {
        // 0 none, 1 Visa, 2 Mastercard, 3 PayPal, 4 cash
        var selectedPayment = 0
    }
}
