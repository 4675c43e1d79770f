/*
 * Shows a list of menus as a sectioned list with sticky headers. Each OOMenu becomes one section:
 * a header, one row per menu item, and a footer only when its menu header reports one. The library
 * calls the create methods to inflate the layouts and the bind methods to fill them. Item and
 * header binds record their positions in companion fields shared by every instance, and
 * bindMenuItem reads the item position to decide which row carries the section's description and
 * availability line. Every OOMenu must carry a non-null menu, because the footer, header and item
 * binds dereference it with !!.
 */
package store.dpos.com.v2.ui.adapter

import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.facebook.FacebookSdk
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.adapter_menu_footer.view.*
import kotlinx.android.synthetic.main.adapter_menu_item.view.*

import org.zakariya.stickyheaders.SectioningAdapter

import store.dpos.com.R
import store.dpos.com.v2.extension.clickWithDebounce
import store.dpos.com.v2.extension.gone
import store.dpos.com.v2.extension.visible
import store.dpos.com.v2.extension.visibleIf
import store.dpos.com.v2.model.menu.ItemIcon
import store.dpos.com.v2.model.menu.OOMenu
import store.dpos.com.v2.model.menu.OOMenuHeader
import store.dpos.com.v2.model.menu.OOMenuItem

class MenuAdapter(
    var context: Context,
    var menuList: List<OOMenu>,
    var onItemClickListener: OnItemClickListener,
    var itemIcons: ArrayList<ItemIcon>
) :
    SectioningAdapter() {
    /**
     * Holds only the adapter created by the most recent item bind, since bindMenuItem replaces it
     * on every call.
     */
    var itemIconAdapter: ItemIconAdapter? = null

    // weekday names indexed by the day numbers in active_days (1 = Mon)
    val availableDays = arrayListOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Shared by all MenuAdapter instances, not per instance, and overwritten on each item or
     * header bind.
     */
    companion object {
        // Item position of the row most recently bound. onBindItemViewHolder sets it just before
        // bindMenuItem reads it.
        var index = 0
        var headerIndex = 0
    }

    override fun getNumberOfSections(): Int {
        return menuList.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        // A section whose menu_items is null counts as zero rows rather than failing.
        return menuList[sectionIndex].menu_items?.size ?: 0
    }

    override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
        // The menu header decides through hasFooter, so footers appear only for some sections,
        // while every section gets a header.
        return menuList[sectionIndex].menu!!.hasFooter()
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemUserType: Int): SectioningAdapter.ItemViewHolder {
        return ItemViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.adapter_menu_item, parent, false)
        )
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerUserType: Int): SectioningAdapter.HeaderViewHolder {
        return HeaderViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.adapter_menu_header, parent, false)
        )
    }

    override fun onCreateFooterViewHolder(parent: ViewGroup?, footerUserType: Int): SectioningAdapter.FooterViewHolder {
        return FooterViewHolder(
            LayoutInflater.from(parent?.context).inflate(R.layout.adapter_menu_footer, parent, false)
        )
    }

    // Here you can customize the topmost item (behind the pinned ViewHolder) of each section.
    override fun onCreateGhostHeaderViewHolder(parent: ViewGroup?): SectioningAdapter.GhostHeaderViewHolder {
        // a totally empty ghost view
        val empty = View(parent?.context)
        empty.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return SectioningAdapter.GhostHeaderViewHolder(empty)
    }

    override fun onBindItemViewHolder(
        viewHolder: SectioningAdapter.ItemViewHolder?,
        sectionIndex: Int,
        itemIndex: Int,
        itemUserType: Int
    ) {
        super.onBindItemViewHolder(viewHolder, sectionIndex, itemIndex, itemUserType)
        val menu = menuList[sectionIndex]
        val item = menu.menu_items?.get(itemIndex)
        // Must be set before bindMenuItem runs, because that method tests index == 0 to pick the
        // section's first row.
        index = itemIndex
        item?.let { (viewHolder as ItemViewHolder).bindMenuItem(it, menu.menu!!) }
    }

    override fun onBindHeaderViewHolder(viewHolder: SectioningAdapter.HeaderViewHolder, sectionIndex: Int, headerUserType: Int) {
        super.onBindHeaderViewHolder(viewHolder, sectionIndex, headerUserType)
        val menu = menuList[sectionIndex]
        headerIndex = sectionIndex
        (viewHolder as HeaderViewHolder).bindMenuHeader(menu.menu!!)
    }

    override fun onBindFooterViewHolder(viewHolder: SectioningAdapter.FooterViewHolder?, sectionIndex: Int, footerUserType: Int) {
        val menu = menuList[sectionIndex]
        (viewHolder as FooterViewHolder).bindMenuFooter(menu.menu!!)
    }

    interface OnItemClickListener {
        fun onDealsClicked(menuItem: OOMenuItem)
        fun onHalfHalfClicked(disable_from_discount: String?)
        fun onItemClicked(menuItem: OOMenuItem, allowCustomize: Boolean, allowAddition: Boolean, menuId: Long?)
    }

    inner class ItemViewHolder(itemView: View) : SectioningAdapter.ItemViewHolder(itemView) {
        var txtItemName: TextView = itemView.findViewById(R.id.txtItemName)
        var txtItemDetails: TextView = itemView.findViewById(R.id.txtItemDetails)
        var txtItemPrice: TextView = itemView.findViewById(R.id.txtItemPrice)
        var imgItem: ImageView = itemView.findViewById(R.id.imgItem)
        var txtOutOfStock: TextView = itemView.findViewById(R.id.txtOutOfStock)
        var txtMenuHeader: TextView = itemView.findViewById(R.id.txtMenuHeader)
        var txtIsMenuActive: TextView = itemView.findViewById(R.id.txtIsMenuActive)
        var viewHeader: LinearLayout = itemView.findViewById(R.id.viewHeader)
        var viewItemIcons: LinearLayout = itemView.findViewById(R.id.viewItemIcons)
        var txtFirstHeader: TextView = itemView.findViewById(R.id.txtFirstItemHeader)

        fun bindMenuItem(menuItem: OOMenuItem, menuHeader: OOMenuHeader) {
            // A new layout manager and icon adapter are attached on every bind, and every row
            // shows the same itemIcons list in two columns.
            itemView.rvItemIcons.layoutManager = GridLayoutManager(context, 2)
            itemIconAdapter = ItemIconAdapter(itemIcons)
            itemView.rvItemIcons.adapter = itemIconAdapter

            // Every row takes the first menu's header text, whichever section the row is in.
            txtFirstHeader.text = menuList[0].menu?.htmlHeader!!
            // The icon strip shows only when the item is flagged and there is at least one icon to
            // show.
            viewItemIcons.visibleIf(menuItem.hasItemIcon && itemIcons.isNotEmpty())

            // Only the first row of a section shows the description header and availability line.
            // The else branch hides both so a recycled first-row view does not carry them into
            // other rows.
            if (index == 0) {
                txtIsMenuActive.visibleIf(menuHeader.isInactive)
                viewHeader.visibleIf(menuHeader.menu_description_text_header.isNullOrEmpty().not())
                txtMenuHeader.movementMethod = LinkMovementMethod.getInstance()
                if (menuHeader.menuHeader != null) {
                    txtMenuHeader.text = menuHeader.menuHeader
                }
                // The day list wins whenever active_days is set and today is not "active".
                // Otherwise the time message is used, and if neither applies the text is left as
                // it was.
                if (!menuHeader.active_days.isNullOrEmpty() && menuHeader.today != "active") {
                    var text = "Available day/s: ${menuHeader.active_days}"
                    // Each digit is replaced by its weekday name, so "1,3,5" becomes "Mon,Wed,Fri"
                    // and then "Mon, Wed, Fri" after the comma step. The prefix holds no digits,
                    // so it is untouched.
                    for (i in 1..7) {
                        text = text.replace("$i", availableDays.get(i - 1))
                    }
                    text = text.replace(",", ", ")
                    txtIsMenuActive.text = text
                } else if (!menuHeader.active_times_msg.isNullOrEmpty()) {
                    txtIsMenuActive.text = menuHeader.active_times_msg
                }
            } else {
                viewHeader.gone()
                txtIsMenuActive.gone()
            }
            txtItemName.text = menuItem.validName

            // The name is followed by one icon per flag equal to 1, always in the order spicy,
            // halal, gluten free, vegan, vegetarian.
            val builder = SpannableStringBuilder()
            builder.append(txtItemName.text)
            if (menuItem.spicy == 1) {
                builder.append(getFilterWithIcon(":", R.drawable.ic_item_spicy))
            }
            if (menuItem.halal == 1) {
                builder.append(getFilterWithIcon(":", R.drawable.ic_item_halal))
            }
            if (menuItem.gluten_free == 1) {
                builder.append(getFilterWithIcon(":", R.drawable.ic_item_gf))
            }
            if (menuItem.vegan == 1) {
                builder.append(getFilterWithIcon(":", R.drawable.ic_item_vegan))
            }
            if (menuItem.vegetarian == 1) {
                builder.append(getFilterWithIcon(":", R.drawable.ic_item_vegetarian))
            }
            txtItemName.text = builder

            // The null check is on item_description, but the text shown is the HTML-parsed
            // htmlDescription.
            if (menuItem.item_description != null) {
                txtItemDetails.visible()
                txtItemDetails.text = Html.fromHtml(menuItem.htmlDescription)
            } else {
                txtItemDetails.gone()
            }

            // A null or zero price hides the field. A price of 4.5 shows as "$4.50", with the
            // decimal separator following the default locale.
            if ((menuItem.price ?: 0.0) > 0.0) {
                txtItemPrice.visible()
                txtItemPrice.text = "$${String.format("%.2f", menuItem.price)}"
            } else {
                txtItemPrice.gone()
            }

            txtOutOfStock.visibleIf(menuItem.isOutOfStock)
            // Visibility depends on either URL being non-blank, but Picasso loads fullImageURL
            // whatever the result.
            imgItem.visibleIf(menuItem.s3_media_url.isNullOrBlank().not() || menuItem.media_url.isNullOrBlank().not())

            Picasso.with(context)
                .load(menuItem.fullImageURL)
                .fit()
                .centerInside()
                .into(imgItem)

            // The row's own index, kept for the click: the companion index moves on with each bind.
            val itemIndex = index
            // Debounced, so rapid repeat taps are filtered. isEditable is passed as allowCustomize
            // and isRemovePerHalfHalf as allowAddition, and the menu id comes from the icon at
            // this row's position, or null when the icon list is shorter.
            itemView.viewMenuItem.clickWithDebounce {
                onItemClickListener.onItemClicked(
                    menuItem,
                    menuHeader.isEditable,
                    menuHeader.isRemovePerHalfHalf,
                    itemIcons.getOrNull(itemIndex)?.menu_id
                )
            }
        }
    }

    inner class HeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
        var txtHeaderTitle: TextView = itemView.findViewById(R.id.txtHeaderTitle)
        fun bindMenuHeader(menu: OOMenuHeader) {
            // The section title comes from the menu header's HTML header text.
            txtHeaderTitle.text = menu.htmlHeader
        }
    }

    inner class FooterViewHolder(itemView: View) : SectioningAdapter.FooterViewHolder(itemView) {
        fun bindMenuFooter(menu: OOMenuHeader) {
            // The footer text view is hidden when the footer description is empty. Its text is
            // only replaced when menuFooter is non-null.
            itemView.txtMenuFooter.visibleIf(menu.menu_description_text_footer.isNullOrEmpty().not())
            itemView.txtMenuFooter.movementMethod = LinkMovementMethod.getInstance()
            if (menu.menuFooter != null) {
                itemView.txtMenuFooter.text = menu.menuFooter
            }
        }
    }

    /**
     * Returns stringValue with its first character drawn as the icon. Callers pass a single ":" so
     * only the image shows after the item name.
     */
    private fun getFilterWithIcon(stringValue: String, icon: Int): SpannableString {
        // The drawable is resolved through the Facebook SDK's application context rather than the
        // adapter's context.
        val context = FacebookSdk.getApplicationContext()
        val image = ContextCompat.getDrawable(context, icon)
        // Fixed 45 by 45 pixel bounds, so the icon size does not follow the text size or screen
        // density.
        image?.setBounds(
            0, 0, 45, 45
        )
        val imageSpan = image?.let { ImageSpan(it, DynamicDrawableSpan.ALIGN_BOTTOM) }
        val builder = SpannableString(stringValue)
        // The span covers character 0 only, so the image replaces that character and sits
        // bottom-aligned on the text line.
        builder.setSpan(imageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return builder
    }
}
