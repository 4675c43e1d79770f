/*
 * Drives the checkout's dialogs: choosing a time slot and losing it, choosing an address, deletion
 * notices, the upsell prompt and the deals page. Each test starts from an emptied cart and cleared
 * time, date and address choices, because CartUtil and the activity's companion are shared objects
 * that can outlive a test. It then opens the main screen. checkout builds the cart and opens the
 * checkout activity from the intent the cart button started.
 */
package store.dpos.com.checkout

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View.VISIBLE
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec

import kotlinx.android.synthetic.main.activity_deals_page.*
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_new_checkout.*
import kotlinx.android.synthetic.main.item_cart.view.*

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.TestServer.add
import store.dpos.com.TestServer.cartCall
import store.dpos.com.TestServer.dialog
import store.dpos.com.TestServer.item
import store.dpos.com.TestServer.message
import store.dpos.com.TestServer.waitFor
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.ui.activity.DealsPageActivity
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.util.CartUtil

@RunWith(RobolectricTestRunner::class)
class CheckoutDialogsTest {
    private lateinit var main: MainActivity
    private lateinit var c: NewCheckoutActivity

    @Before
    fun start() {
        CartUtil.resetCart()
        NewCheckoutActivity.Companion.run { selectedTime = null; selectedDate = null; selectedAddressId = null }
        TestServer.start()
        main = TestServer.mainScreen().get()
    }

    /**
     * Items, promo code and mode are all set before the checkout is built, so it opens on that
     * cart. A visible time control means the order times have loaded.
     */
    private fun checkout(pickup: Boolean, vararg plus: String, promo: String? = null) {
        add(*plus)
        promo?.let { code -> cartCall { CartUtil.checkPromocode(code, it) } }
        PickupDeliveryFragment.setIsPickup(pickup)
        main.btnCart.performClick()
        c = Robolectric.buildActivity(NewCheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { c.txtChangeTime.visibility == VISIBLE }
    }

    /**
     * RecyclerView makes no rows until it is measured and laid out, and a height spec of 0 is
     * UNSPECIFIED, so every row gets created. Rows are keyed by name, so "1 x Margherita" becomes
     * "Margherita". A line with another quantity keeps its prefix.
     */
    private fun rows() = c.rvCart.run {
        measure(makeMeasureSpec(1080, EXACTLY), 0)
        layout(0, 0, 1080, measuredHeight)
        (0 until childCount).associate { getChildAt(it).run { txtCartItem.text.toString().removePrefix("1 x ") to this } }
    }

    @Test
    fun timeSlotShowsAndAGoneOneIsReplaced() {
        checkout(true, "P1")
        c.txtChangeTime.performClick()
        val dates = c.orderTimeList!!.dates
        val d = dialog()
        // The first click picks the last date. After that the same dialog lists that date's times,
        // and the second click takes the one at index 1.
        d.listView.performItemClick(null, dates.lastIndex, 0)
        d.listView.performItemClick(null, 1, 1)
        waitFor { !d.isShowing }
        val date = dates.last()
        assertEquals("${date.formattedString} - ${date.time[1].formattedString}", c.txtOrderDate.text)

        val list = ApiClient.api.getOrderTimes("pickup").execute().body()!!
        // Drops today and the chosen day. The selected slot then no longer exists, so the screen
        // must fall back to the first remaining date's first time and show a toast.
        list.dates.removeAll { it.isToday || it.day == date.day }
        c.updateDateList(list)
        assertEquals(c.getString(R.string.previous_time_err), ShadowToast.getTextOfLatestToast())
        assertEquals(list.dates[0].run { "$formattedString - ${time[0].formattedString}" }, c.txtOrderDate.text)
    }

    @Test
    fun chosenAddressShows() {
        checkout(false, "P1")
        waitFor { c.btnChangeAddress.visibility == VISIBLE }
        c.btnChangeAddress.performClick()
        dialog().listView.performItemClick(null, 1, 1)
        waitFor { c.txtAddress.text == "3/40 Church St, Cremorne 3121" }
    }

    @Test
    fun deletingLinesShowsTheirNotices() {
        checkout(true, "P1", "P2", "P3", "GB1", "D1", promo = "FIVEOFF")
        // Taps a row's delete. When a notice is expected it checks the message and confirms, then
        // waits for the row to go. The notices depend on the cart left by earlier deletions, so
        // their order matters.
        fun delete(name: String, notice: Int?) {
            rows()[name]!!.btnCartDelete.performClick()
            if (notice != null) {
                assertEquals(c.getString(notice), message())
                dialog().getButton(BUTTON_POSITIVE).performClick()
            }
            waitFor { name !in rows() }
        }
        rows()["Garlic Bread"]!!.btnCartDelete.performClick()
        assertEquals("You are not allowed to delete this free deal item.", message())
        delete("Garden & Vegan", null)
        delete("Margherita", R.string.promo_min_message)
        delete("Diavola", R.string.deal_min_message)
    }

    @Test
    fun upsellPromptAddsTheItem() {
        checkout(true, "P1")
        c.btnCheckout.performClick()
        // The first checkout tap shows the upsell prompt; accepting it adds the drink.
        dialog().getButton(BUTTON_POSITIVE).performClick()
        waitFor { "Lemon Soda" in rows() }
    }

    @Test
    fun dealsPageAddsTheDeal() {
        main.onDealsClicked(item("D1"))
        val page = Robolectric.buildActivity(DealsPageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { page.txtDealPrice.text == "\$25.00" }
        page.btnAddDeal.performClick()
        waitFor { page.isFinishing }
        assertEquals(listOf("D1"), CartUtil.getCart().cart_array.items.map { it.plu })
        // An unknown PLU in the intent makes the page close itself with a toast.
        val bad = Robolectric.buildActivity(DealsPageActivity::class.java, Intent().putExtra(DealsPageActivity.BDL_DEAL_PLU, "X9")).setup().get()
        waitFor { bad.isFinishing }
        assertEquals("No deal X9", ShadowToast.getTextOfLatestToast())
    }
}
