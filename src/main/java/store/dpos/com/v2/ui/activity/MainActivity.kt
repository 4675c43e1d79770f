/*
 * Main screen: loads the store and menus through CurrentLocationMgr, lists the menus in a
 * RecyclerView and keeps the cart button's total current. The drawer opens either the menu at
 * position 0 or one web page at a time, shown as a WebFragment on the back stack. When that stack
 * empties, the toolbar and drawer are reset. Tapping a menu item adds it to the cart or opens a
 * deal page, and a successful checkout result shows the placed order's id.
 */
package store.dpos.com.v2.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_main.*

import store.dpos.com.R
import store.dpos.com.v2.model.menu.OOMenuItem
import store.dpos.com.v2.ui.adapter.MenuAdapter
import store.dpos.com.v2.ui.fragment.WebFragment
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr

class MainActivity : BaseActivity(), MenuAdapter.OnItemClickListener {

    companion object {
        /**
         * Request code for checkout, matched in onActivityResult.
         */
        val REQ_CHECKOUT = 10
        var isOrderProcessCompleted = true
        /**
         * Shared across the app: setCurOrderId sets it and the order-placed dialog shows it, so it
         * must be set before checkout returns success.
         */
        var orderId: String? = null

        fun setCurOrderId(orderId: String) {
            this.orderId = orderId
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupFragmentToolbar(toolbar)
        rvMenu.layoutManager = LinearLayoutManager(this)
        drawerList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, resources.getStringArray(R.array.drawer_items))
        drawerList.setOnItemClickListener { _, _, position, _ -> showPage(position) }
        btnCart.setOnClickListener { startActivityForResult(Intent(this, NewCheckoutActivity::class.java), REQ_CHECKOUT) }
        // Runs on every back stack change; only when no web page is left are the main toolbar and
        // the drawer restored.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) {
                setupFragmentToolbar(toolbar)
                updateDrawer(true)
            }
        }
        CurrentLocationMgr.load(this) { error ->
            if (error != null) {
                showMessage(error)
            } else {
                supportActionBar?.title = CurrentLocationMgr.getCurrentLocation()?.storeName
                rvMenu.adapter = MenuAdapter(this, CurrentLocationMgr.menus, this, CurrentLocationMgr.itemIcons)
                updateCartButton()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the total each time the screen comes back, because other screens can change
        // the cart.
        updateCartButton()
    }

    fun setupFragmentToolbar(toolbar: Toolbar) {
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_sort_by_size)
        toolbar.setNavigationOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
    }

    fun updateDrawer(enabled: Boolean) {
        // When disabled, the drawer is locked closed so it cannot be swiped open.
        drawerLayout.setDrawerLockMode(if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    // Position 0 is the menu; the others open the web page types in their order.
    private fun showPage(position: Int) {
        drawerLayout.closeDrawers()
        // Pops at most one page. Each selection adds at most one, so the stack never holds more
        // than one web page.
        supportFragmentManager.popBackStackImmediate()
        if (position > 0) {
            // Relies on the drawer_items array listing the pages in the same order as
            // WebFragment.Type, after the menu entry.
            val type = WebFragment.Type.values()[position - 1]
            val extraData = if (type == WebFragment.Type.CUSTOM_PAGE) "about-us" else null
            supportFragmentManager.beginTransaction().replace(R.id.container, WebFragment.newInstance(type, extraData))
                .addToBackStack(null).commit()
        }
    }

    override fun onBackPressed() {
        val webFragment = supportFragmentManager.findFragmentById(R.id.container) as? WebFragment
        // With no web page the result is null, which is not false, so the default back action
        // runs. A web page that returns false keeps the back press for itself.
        if (webFragment?.onBackPressed() != false) {
            super.onBackPressed()
        }
    }

    private fun updateCartButton() {
        btnCart.text = getString(R.string.checkout_total, CartUtil.getTotalPriceForView())
    }

    override fun onItemClicked(menuItem: OOMenuItem, allowCustomize: Boolean, allowAddition: Boolean, menuId: Long?) {
        when {
            // Stock is checked before the deal flag, so an out-of-stock deal shows the stock
            // message.
            menuItem.isOutOfStock -> showMessage(R.string.out_of_stock)
            menuItem.is_deal == 1 -> onDealsClicked(menuItem)
            else -> {
                CartUtil.addItem(menuItem, object : CartUtil.CartCallback {
                    override fun onSuccess() = updateCartButton()

                    override fun onError(error: String) = showMessage(error)
                })
            }
        }
    }

    override fun onDealsClicked(menuItem: OOMenuItem) {
        startActivity(Intent(this, DealsPageActivity::class.java).putExtra(DealsPageActivity.BDL_DEAL_PLU, menuItem.plu))
    }

    override fun onHalfHalfClicked(disable_from_discount: String?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The dialog follows only a successful order; the cart total is refreshed after any
        // result.
        if (requestCode == REQ_CHECKOUT && resultCode == NewCheckoutActivity.RES_ORDER_SUCCESS) {
            AlertDialog.Builder(this).setMessage(getString(R.string.order_placed, orderId))
                .setPositiveButton(R.string.ok, null).show()
        }
        updateCartButton()
    }
}
