package store.dpos.com.checkout

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.ui.activity.DealsPageActivity
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr

@RunWith(RobolectricTestRunner::class)
class CheckoutDialogsTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        CartUtil.resetCart()
        NewCheckoutActivity.selectedTime = null
        NewCheckoutActivity.selectedDate = null
        NewCheckoutActivity.selectedAddressId = null
        TestServer.start()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestServer.waitFor { main.rvMenu.adapter != null }
    }

    private fun item(plu: String) = CurrentLocationMgr.menus.flatMap { it.menu_items!! }.first { it.plu == plu }

    // waits for each server answer, as the cart is replaced by it
    private fun call(action: (CartUtil.CartCallback) -> Unit) {
        var done = false
        action(object : CartUtil.CartCallback {
            override fun onSuccess() { done = true }
            override fun onError(error: String) = throw AssertionError(error)
        })
        TestServer.waitFor { done }
    }

    private fun cart(vararg plus: String) = plus.forEach { plu -> call { CartUtil.addItem(item(plu), it) } }

    private fun checkout(pickup: Boolean): NewCheckoutActivity {
        PickupDeliveryFragment.setIsPickup(pickup)
        main.btnCart.performClick()
        val c = Robolectric.buildActivity(NewCheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestServer.waitFor { c.txtChangeTime.visibility == View.VISIBLE }
        return c
    }

    private fun dialog(): AlertDialog {
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun rows(c: NewCheckoutActivity): Map<String, View> {
        c.rvCart.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        c.rvCart.layout(0, 0, 1080, c.rvCart.measuredHeight)
        return (0 until c.rvCart.childCount).map { c.rvCart.getChildAt(it) }.associateBy { it.txtCartItem.text.toString() }
    }

    @Test
    fun chosenSlotShowsAndAReloadWithoutItPicksTheFirst() {
        cart("P1")
        val c = checkout(true)
        c.txtChangeTime.performClick()
        val date = c.orderTimeList!!.dates.last()
        dialog().listView.performItemClick(null, c.orderTimeList!!.dates.size - 1, 0)
        dialog().listView.performItemClick(null, 1, 1)
        TestServer.waitFor { !dialog().isShowing }
        assertEquals("${date.formattedString} - ${date.time[1].formattedString}", c.txtOrderDate.text.toString())

        val list = ApiClient.api.getOrderTimes("pickup").execute().body()!!
        list.dates.removeAll { it.isToday || it.day == date.day }
        c.updateDateList(list)
        assertEquals(c.getString(R.string.previous_time_err), ShadowToast.getTextOfLatestToast())
        assertEquals("${list.dates[0].formattedString} - ${list.dates[0].time[0].formattedString}", c.txtOrderDate.text.toString())
    }

    @Test
    fun chosenAddressShows() {
        cart("P1")
        val c = checkout(false)
        TestServer.waitFor { c.btnChangeAddress.visibility == View.VISIBLE }
        c.btnChangeAddress.performClick()
        dialog().listView.performItemClick(null, 1, 1)
        TestServer.waitFor { c.txtAddress.text == "3/40 Church St, Cremorne 3121" }
    }

    // each delete checks, in order: the deal's minimum, the promo's minimum, the free deal item
    @Test
    fun deletingLinesShowsTheirNotices() {
        cart("P1", "P2", "P3", "GB1", "D1")
        call { CartUtil.checkPromocode("FIVEOFF", it) }
        val c = checkout(true)
        fun delete(name: String, notice: Int?) {
            rows(c)["1 x $name"]!!.btnCartDelete.performClick()
            if (notice != null) {
                assertEquals(c.getString(notice), message())
                dialog().getButton(BUTTON_POSITIVE).performClick()
            }
            TestServer.waitFor { "1 x $name" !in rows(c) }
        }
        rows(c)["1 x Garlic Bread"]!!.btnCartDelete.performClick()
        assertEquals("You are not allowed to delete this free deal item.", message())
        delete("Garden & Vegan", null)
        delete("Margherita", R.string.promo_min_message)
        delete("Diavola", R.string.deal_min_message)
        assertEquals(setOf("1 x Garlic Bread", "1 x Family Deal"), rows(c).keys)
    }

    @Test
    fun upsellPromptAddsTheItem() {
        cart("P1")
        val c = checkout(true)
        c.btnCheckout.performClick()
        dialog().getButton(BUTTON_POSITIVE).performClick()
        TestServer.waitFor { "1 x Lemon Soda" in rows(c) }
    }

    @Test
    fun dealsPageAddsTheDealAndClosesOnAnUnknownOne() {
        main.onDealsClicked(item("D1"))
        val page = Robolectric.buildActivity(DealsPageActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestServer.waitFor { page.txtDealPrice.text == "\$25.00" }
        page.btnAddDeal.performClick()
        TestServer.waitFor { page.isFinishing }
        assertEquals(listOf("D1"), CartUtil.getCart().cart_array.items.map { it.plu })
        val bad = Robolectric.buildActivity(DealsPageActivity::class.java, Intent().putExtra(DealsPageActivity.BDL_DEAL_PLU, "X9")).setup().get()
        TestServer.waitFor { bad.isFinishing }
        assertEquals("No deal X9", ShadowToast.getTextOfLatestToast())
    }
}
