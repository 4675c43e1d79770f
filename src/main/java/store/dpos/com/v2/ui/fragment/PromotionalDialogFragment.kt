/*
 * Offers the one menu item passed in the arguments, with its name and price in the title. The Add
 * handler is attached in the show listener, so it replaces the builder's handler that closes the
 * dialog on any tap; Add then adds the item and waits. Every way of closing tells the listener.
 */
package store.dpos.com.v2.ui.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.mcxiaoke.koi.ext.toast

import store.dpos.com.R
import store.dpos.com.v2.model.menu.OOMenuItem
import store.dpos.com.v2.util.CartUtil

// "Add" closes once the server has priced the cart
class PromotionalDialogFragment : DialogFragment() {
    interface OnDismissListener {
        fun onPromotionalPromptDismiss()
    }

    private var listener: OnDismissListener? = null

    fun setOnDismissListener(l: OnDismissListener) { listener = l }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val item = requireArguments().getSerializable("item") as OOMenuItem
        return AlertDialog.Builder(requireContext()).setTitle(getString(R.string.upsell_message, item.validName, item.price ?: 0.0))
            .setPositiveButton(R.string.upsell_add, null)
            .setNegativeButton(R.string.upsell_no, null).create().apply {
                setOnShowListener {
                    getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // Disabled first, so more taps can't add the item twice while the request
                        // is out.
                        it.isEnabled = false
                        CartUtil.addItem(item, object : CartUtil.CartCallback {
                            override fun onSuccess() = dismiss()

                            override fun onError(error: String) {
                                // An error still closes the dialog after the toast; the line stays
                                // in the local cart, as addItem adds it before validating.
                                context.toast(error)
                                dismiss()
                            }
                        })
                    }
                }
            }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onPromotionalPromptDismiss()
    }

    companion object {
        fun newInstance(item: OOMenuItem, menuId: Long?) = PromotionalDialogFragment().apply {
            // menu_id is written onto the caller's own item object before it goes into the bundle.
            arguments = Bundle().apply { putSerializable("item", item.also { it.menu_id = menuId }) }
        }
    }
}
