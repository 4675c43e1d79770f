/*
 * Holds the current store, its menus and item icons as process-wide state, filled by one chained
 * load, and applies the store's colours and images to views. load fetches the store, then the
 * customer, then the menu. Each request is started only from the previous one's success callback,
 * so onDone(null) means all three have arrived. The theme setters read the store's colour strings
 * through color, which leaves a view untouched when a colour is missing.
 */
package store.dpos.com.v2.util

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Picasso
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.api.enqueue
import store.dpos.com.v2.model.Store
import store.dpos.com.v2.model.menu.ItemIcon
import store.dpos.com.v2.model.menu.OOMenu

object CurrentLocationMgr {
    private var store: Store? = null
    var menus: List<OOMenu> = listOf()
    var itemIcons: ArrayList<ItemIcon> = arrayListOf()
    /**
     * False both when no store is loaded and when the flag is null or false.
     */
    val showCash get() = store?.cash == true
    val showCard get() = store?.card == true

    fun getCurrentLocation() = store
    fun setCurrentLocation(s: Store?) { store = s }
    fun getClientId() = store?.client_id
    fun getClientCode() = store?.client_code

    // Fetches the store, the customer named by the "customer_id" setting and the menu; onDone(null) or onDone(error)
    fun load(context: Context, onDone: (String?) -> Unit) {
        val api = ApiClient.api
        // With no saved "customer_id", the customer with id "1" is requested.
        val id = PreferenceManager.getDefaultSharedPreferences(context).getString("customer_id", null) ?: "1"
        api.getStore().enqueue(onDone) { s ->
            store = s
            api.getCustomer(id).enqueue(onDone) { c ->
                TempDataMgr.setCurrentCustomer(c)
                api.getMenu().enqueue(onDone) { m ->
                    menus = m.menus
                    itemIcons = m.item_icons
                    onDone(null)
                }
            }
        }
    }

    /**
     * Null or empty gives null, so the callers' let skips the view and it keeps its current look.
     * A string Color.parseColor cannot read makes it throw.
     */
    private fun color(c: String?) = if (c.isNullOrEmpty()) null else Color.parseColor(c)

    private fun image(context: Context, url: String?, view: ImageView) {
        // A path is the server's own: it is fetched from the API's address.
        if (!url.isNullOrEmpty()) Picasso.with(context).load(Uri.parse(ApiClient.baseUrl).buildUpon().appendEncodedPath(url).build()).into(view)
    }

    fun setButtonTheme(button: Button) {
        setViewButtonTheme(button)
        setButtonTextColorTheme(button)
    }

    fun setViewButtonTheme(view: View) { color(store?.theme_color)?.let { view.setBackgroundColor(it) } }
    fun setButtonTextColorTheme(button: Button) { color(store?.button_text_color)?.let { button.setTextColor(it) } }
    fun setCartTextViewColorTheme(view: TextView) { color(store?.button_text_color)?.let { view.setTextColor(it) } }
    fun setTextViewTheme(view: TextView) { color(store?.text_color)?.let { view.setTextColor(it) } }
    fun setImageViewTheme(view: ImageView) { color(store?.text_color)?.let { view.setColorFilter(it) } }
    fun setMainBackground(context: Context, view: ImageView) = image(context, store?.background_image, view)
    fun setLogoImage(context: Context, view: ImageView) = image(context, store?.logo_image, view)
}
