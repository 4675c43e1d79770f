/*
 * Shows cart lines in a RecyclerView. A top-level line shows its quantity, description, line total
 * and a delete button, while a half shows only its description and price, indented. Deleting
 * reports the line's cartId and free-deal flag to the listener.
 */
package store.dpos.com.v2.ui.adapter

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mcxiaoke.koi.ext.inflater

import kotlinx.android.synthetic.main.item_cart.view.*

import store.dpos.com.R
import store.dpos.com.v2.extension.visibleIf
import store.dpos.com.v2.model.cart.CartItem

// a half (parent_id set) is indented and goes with its parent
class CartItemAdapter(private var items: List<CartItem>, val listener: OnItemDeleteListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    interface OnItemDeleteListener {
        fun onItemDelete(cartId: String?, isFreeDeal: Boolean?)
    }

    /**
     * Only swaps the list; the caller must notify the adapter so it redraws.
     */
    fun setItems(items: List<CartItem>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(parent.context.inflater.inflate(R.layout.item_cart, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val half = item.parent_id != null
        holder.itemView.apply {
            // Sets all four paddings, so the layout's own padding is replaced.
            setPadding(if (half) resources.getDimensionPixelSize(R.dimen.cart_half_indent) else 0, 0, 0, 0)
            txtCartItem.text = if (half) item.description else "${item.quantity} x ${item.description}"
            txtCartPrice.text = "$%.2f".format(item.lineTotal)
            // Halves have no delete button, so only whole lines can be removed.
            btnCartDelete.visibleIf(!half)
            btnCartDelete.setOnClickListener { listener.onItemDelete(item.cartId, item.isFreeDeal) }
        }
    }
}
