/*
 * One single-choice list serves both steps: the first tap picks a date from the serialized
 * OrderTimeList and swaps in that date's slots, and the second tap picks a slot. The choice goes
 * into NewCheckoutActivity's static selectedDate and selectedTime; the listener learns only that
 * the dialog closed, whether by a pick or a cancel.
 */
package store.dpos.com.v2.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import store.dpos.com.R
import store.dpos.com.v2.model.ordertime.OrderDate
import store.dpos.com.v2.model.ordertime.OrderTimeList
import store.dpos.com.v2.ui.activity.NewCheckoutActivity

// dates, then the chosen date's slots
class TimeDialogFragment : DialogFragment() {
    interface OnTimeDismissListener {
        fun onDismiss()
    }

    private var listener: OnTimeDismissListener? = null

    fun setOnTimeDismissListener(l: OnTimeDismissListener) { listener = l }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dates = (requireArguments().getSerializable("list") as OrderTimeList).dates
        fun adapter(items: List<String>) = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items)
        // Null until a date is tapped; it tells which step the next tap belongs to.
        var date: OrderDate? = null
        return AlertDialog.Builder(requireContext()).setTitle(R.string.choose_time)
            .setSingleChoiceItems(adapter(dates.map { it.formattedString }), -1) { d, i ->
                val chosen = date
                if (chosen != null) {
                    NewCheckoutActivity.selectedDate = chosen
                    // Here i indexes the chosen date's slots; tapping the third slot stores
                    // chosen.time[2].
                    NewCheckoutActivity.selectedTime = chosen.time[i]
                    dismiss()
                } else {
                    date = dates[i]
                    (d as AlertDialog).listView.adapter = adapter(dates[i].time.map { it.formattedString })
                }
            }.create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss()
    }

    companion object {
        fun newInstance(orderTimeList: OrderTimeList) =
            TimeDialogFragment().apply { arguments = Bundle().apply { putSerializable("list", orderTimeList) } }
    }
}
