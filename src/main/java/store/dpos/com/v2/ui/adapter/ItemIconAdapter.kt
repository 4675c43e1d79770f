/*
 * Shows item icons, each with its name and, when a URL is present, its image loaded with Picasso.
 */
package store.dpos.com.v2.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.item_icon.view.*

import store.dpos.com.R
import store.dpos.com.v2.model.menu.ItemIcon

class ItemIconAdapter(val itemIcons: ArrayList<ItemIcon>) : RecyclerView.Adapter<ItemIconAdapter.IconViewHolder>() {
    override fun getItemCount() = itemIcons.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        IconViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_icon, parent, false))

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val icon = itemIcons[position]
        holder.itemView.txtIconName.text = icon.name
        // A null or blank image skips the load; the name is set either way.
        if (!icon.image.isNullOrBlank()) {
            Picasso.with(holder.itemView.context).load(icon.image).into(holder.itemView.imgIcon)
        }
    }

    /**
     * Plain holder; the views are reached through synthetic properties on itemView.
     */
    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
