/*
 * Menu data from the menu endpoint: each OOMenu pairs a header with its items, and the response
 * adds the item icons. OOMenuHeader uses the device clock to decide whether a menu is available
 * now, first by weekday and then by time window. OOMenuItem supplies display text, flags held as
 * 0/1 ints and an image URL.
 */
package store.dpos.com.v2.model.menu

import android.text.Html
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class OOMenu(var menu: OOMenuHeader? = null, var menu_items: ArrayList<OOMenuItem>? = null)

class MenuResponse(var menus: List<OOMenu> = listOf(), var item_icons: ArrayList<ItemIcon> = arrayListOf())

class ItemIcon(var menu_id: Long? = null, var name: String? = null, var image: String? = null)

// active_days: day numbers "1,3" (1 = Mon), empty = every day; active_from/active_to: "HH:mm"
class OOMenuHeader(
    var menu_id: Long? = null,
    var menu_name: String? = null,
    var menu_description_text_header: String? = null,
    var menu_description_text_footer: String? = null,
    var active_days: String? = null,
    var active_from: String? = null,
    var active_to: String? = null,
    var isEditable: Boolean = false,
    var isRemovePerHalfHalf: Boolean = false
) {
    val htmlHeader get() = Html.fromHtml(menu_name ?: "")
    val menuHeader get() = menu_description_text_header?.let { Html.fromHtml(it) }
    val menuFooter get() = menu_description_text_footer?.let { Html.fromHtml(it) }
    fun hasFooter() = !menu_description_text_footer.isNullOrEmpty()
    val today: String
        get() {
            // Maps Calendar's Sunday=1 to Saturday=7 onto Monday=1 to Sunday=7. Monday (2) gives 7
            // % 7 + 1 = 1, and Sunday (1) gives 6 % 7 + 1 = 7.
            val day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
            // Each entry must match exactly after splitting on commas, so "1,3" works but an entry
            // written as " 3" does not match.
            return if (active_days.isNullOrEmpty() || active_days!!.split(",").contains("$day")) "active" else "inactive"
        }
    val active_times_msg get() = if (active_from == null || active_to == null) null else "Available $active_from - $active_to"
    val isInactive: Boolean
        get() {
            val now = SimpleDateFormat("HH:mm").format(Date())
            // && binds before ||. Zero-padded 24-hour text compares in clock order. The window
            // includes active_from and excludes active_to, so with 11:00 - 14:00 the time "14:00"
            // is already inactive.
            return today != "active" || active_times_msg != null && (now < active_from!! || now >= active_to!!)
        }
}

class OOMenuItem(
    var menu_id: Long? = null,
    var plu: String = "",
    var item_name: String? = null,
    var item_description: String? = null,
    var price: Double? = null,
    var spicy: Int = 0,
    var halal: Int = 0,
    var gluten_free: Int = 0,
    var vegan: Int = 0,
    var vegetarian: Int = 0,
    var out_of_stock: Int = 0,
    var item_icon: Int = 0,
    var is_deal: Int = 0,
    var deal_min: Double? = null,
    var s3_media_url: String? = null,
    var media_url: String? = null
) : Serializable {
    val validName get() = Html.fromHtml(item_name ?: "").toString().trim()
    /**
     * Newlines become <br> for callers that render the description as HTML.
     */
    val htmlDescription get() = item_description?.replace("\n", "<br>") ?: ""
    val isOutOfStock get() = out_of_stock == 1
    val hasItemIcon get() = item_icon == 1
    /**
     * Prefers s3_media_url. Blank URLs count as absent, and the result is null when both are
     * absent.
     */
    val fullImageURL get() = s3_media_url?.takeIf { it.isNotBlank() } ?: media_url?.takeIf { it.isNotBlank() }
}
