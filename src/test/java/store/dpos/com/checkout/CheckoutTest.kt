/*
 * Places orders end to end against the test server and reads what it received from its /orders
 * list. It covers pickup cash, promo codes, card payment through the drop-in, a refused order,
 * delivery details and a store taking no later orders. Before each test it clears the payment
 * nonce, method, token flag and pickup choice, opens the main screen and empties the cart. After
 * each test it returns the server clock, which some tests move with at, to real time.
 */
package store.dpos.com.checkout

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.braintreepayments.api.dropin.DropInActivity
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.models.PaymentMethodNonce
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.net.URL
import java.time.Clock
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_new_checkout.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import store.dpos.com.TestServer
import store.dpos.com.TestServer.add
import store.dpos.com.TestServer.at
import store.dpos.com.TestServer.dialog
import store.dpos.com.TestServer.message
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr
import stubserver.OrderingServer

@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private lateinit var main: MainActivity

    @Before
    fun start() {
        CartUtil.resetPaymentNonce()
        PickupDeliveryFragment.resetSelection()
        NewCheckoutActivity.paymentMethod = null
        TempDataMgr.hasValidToken = false
        TestServer.start()
        main = TestServer.mainScreen().get()
        CartUtil.resetCart()
    }

    @After
    fun clock() { OrderingServer.clock = Clock.systemDefaultZone() }

    /**
     * Waits for the ASAP time, shown in brackets such as "ASAP [12:20 PM]", and for the payment
     * progress bar to hide. A closed store shows no ASAP time, so pass wait = false.
     */
    private fun checkout(wait: Boolean = true): NewCheckoutActivity {
        main.btnCart.performClick()
        val c = Robolectric.buildActivity(NewCheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        if (wait) TestServer.waitFor { c.txtOrderDate.text.contains("[") && c.pbPaymentMethod.visibility == View.GONE }
        return c
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(v: TextView) = v.text.toString()

    /**
     * Idles so the dialog shows, then clicks the row with this label; if no such row exists, it
     * throws. Nested choices, such as a date and then its times, reuse the same dialog.
     */
    private fun pick(label: String) {
        idle()
        val list = dialog().listView
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == label }, 0)
    }

    /**
     * Taps checkout, confirms the dialog that follows, and waits until MainActivity records the
     * order as complete.
     */
    private fun placeOrder(c: NewCheckoutActivity) {
        c.btnCheckout.performClick()
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        TestServer.waitFor { MainActivity.isOrderProcessCompleted }
    }

    /**
     * Fetches the server's order list on the test thread and takes the last element as the order
     * just placed.
     */
    private fun lastOrder() = Gson().fromJson(URL("http://127.0.0.1:${TestServer.port}/orders").readText(), JsonArray::class.java).last().asJsonObject

    /**
     * Each field is compared as a string, for example "address_id" to "2".
     */
    private fun assertOrder(vararg f: Pair<String, String>) = lastOrder().let { o -> f.forEach { assertEquals(it.second, o[it.first].asString) } }

    @Test
    fun placesPickupAsapCashOrder() {
        add("P1", "DR1")
        val c = checkout()
        // With the clock at 12:00, ASAP is shown as 12:20 PM; P1 and DR1 total $18.50.
        assertEquals(listOf("ASAP [12:20 PM]", "$18.50"), listOf(text(c.txtOrderDate), text(c.txtOrderTotal)))
        c.txtChangePayment.performClick()
        pick("Cash")
        assertEquals("Cash", text(c.txtPaymentType))
        c.edtOrderNotes.setText("No onions")
        placeOrder(c)
        assertOrder("order_type" to "pickup", "request_time" to "ASAP", "notes" to "No onions", "payment_type" to "cash")
        assertEquals(listOf("P1", "DR1"), lastOrder()["items"].asJsonArray.map { it.asJsonObject["plu"].asString })
        // A placed order finishes checkout and empties the cart.
        assertTrue(c.isFinishing && CartUtil.getCart().cart_array.items.isEmpty())
        // Hands checkout's result to the main screen, which then shows the order number.
        shadowOf(main).receiveResult(Intent(main, NewCheckoutActivity::class.java), shadowOf(c).resultCode, null)
        assertEquals("Order #${lastOrder()["order_id"].asString} placed. Thank you!", message())
    }

    @Test
    fun promoCodeIsCheckedByTheServerAndFreeItemIsOffered() {
        add("P1", "P2", "P3", "DR1")
        val c = checkout()
        // Four items earn a free deal item, announced as the checkout opens.
        assertEquals("You have received a free deal item!", message())
        c.edtPromocode.setText("BOGUS")
        c.edtPromocode.onEditorAction(EditorInfo.IME_ACTION_GO)
        // A refused code is cleared from the field, which marks that the server has answered.
        TestServer.waitFor { text(c.edtPromocode).isEmpty() }
        assertEquals("Invalid promo code BOGUS", ShadowToast.getTextOfLatestToast())
        c.edtPromocode.setText("SAVE10")
        c.edtPromocode.onEditorAction(EditorInfo.IME_ACTION_GO)
        // 10% off $48.00: the drink is not discountable
        TestServer.waitFor { text(c.txtOrderTotal) == "$47.20" }
    }

    @Test
    fun cardOnlyStoreTakesTheCardFromTheDropIn() {
        CurrentLocationMgr.getCurrentLocation()!!.cash = false
        add("P1", "DR1")
        val c = checkout()
        c.txtChangePayment.performClick()
        // With no cash option, changing payment starts the drop-in instead of a list.
        TestServer.waitFor { shadowOf(c).peekNextStartedActivity() != null }
        val dropIn = shadowOf(c).nextStartedActivity
        assertEquals(DropInActivity::class.java.name, dropIn.component!!.className)
        shadowOf(c).receiveResult(dropIn, Activity.RESULT_CANCELED, null)
        // Cancelling leaves no nonce.
        assertEquals(null, NewCheckoutActivity.selectedPaymentNonce)
        val card = DropInResult().paymentMethodNonce(PaymentMethodNonce("nonce-7", "Visa", "ending in 11"))
        shadowOf(c).receiveResult(dropIn, Activity.RESULT_OK, Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, card))
        assertEquals("Visa (ending in 11)", text(c.txtPaymentType))
        // 1.5% card surcharge
        TestServer.waitFor { text(c.txtOrderTotal) == "$18.78" }
        // 18.50 × 1.015 = 18.7775, shown as $18.78. The order carries credit card as its type and
        // the drop-in's nonce.
        placeOrder(c)
        assertOrder("payment_type" to "credit card", "payment_nonce" to "nonce-7")
    }

    @Test
    fun refusedOrderOffersResubmitAndCallStore() {
        add("P1", "DR1")
        val c = checkout()
        c.txtChangePayment.performClick()
        pick("Cash")
        // At 23:00 the store, open until 22:00, is closed, so the ASAP order is refused.
        at(23)
        placeOrder(c)
        assertEquals("The time you chose is no longer available", ShadowToast.getTextOfLatestToast())
        val d = dialog()
        assertEquals(listOf("Resubmit Order", "Call Store"), listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE).map { text(d.getButton(it)) })
        // The clock goes back to 12:00 before resubmitting, so the same order now goes through.
        at(12)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestServer.waitFor { c.isFinishing }
        assertOrder("request_time" to "ASAP")
    }

    @Test
    fun deliveryOrderTakesTheAddressFeeLaterSlotAndEftposNote() {
        PickupDeliveryFragment.setIsPickup(false)
        add("P1", "DR1")
        val c = checkout()
        // $18.50 plus the first address's $4.00 fee gives $22.50.
        TestServer.waitFor { text(c.txtDeliveryFee) == "$4.00" && text(c.txtOrderTotal) == "$22.50" }
        c.btnChangeAddress.performClick()
        pick("3/40 Church St, Cremorne 3121")
        // The second address costs $5.50, so the total becomes $24.00.
        TestServer.waitFor { text(c.txtDeliveryFee) == "$5.50" && text(c.txtOrderTotal) == "$24.00" }
        c.txtChangeTime.performClick()
        // A later slot is sent as future_date plus a 24-hour request_time.
        pick("Thu 16 May")
        pick("11:00 AM")
        c.txtChangePayment.performClick()
        pick("Request EFTPOS")
        c.edtOrderNotes.setText("Buzz 3")
        placeOrder(c)
        // Requesting EFTPOS keeps the payment type as cash and appends a fixed sentence after the
        // customer's notes.
        assertOrder("order_type" to "delivery", "address_id" to "2", "future_date" to "2024-05-16", "request_time" to "11:00",
            "notes" to "Buzz 3 Please bring EFTPOS.", "payment_type" to "cash")
        // EFTPOS asked for, then plain cash: no EFTPOS note
        PickupDeliveryFragment.setIsPickup(false)
        add("P1", "DR1")
        val d = checkout()
        d.txtChangePayment.performClick()
        pick("Request EFTPOS")
        d.txtChangePayment.performClick()
        pick("Cash")
        placeOrder(d)
        assertOrder("order_type" to "delivery", "notes" to "")
    }

    @Test
    fun storeTakingNoLaterOrdersOffersAsapOnlyOrIsClosed() {
        val store = CurrentLocationMgr.getCurrentLocation()!!
        store.allow_later = false
        val c = checkout()
        // Without later orders the time cannot be changed and only ASAP is offered.
        assertEquals(listOf(View.GONE, "ASAP [12:20 PM]"), listOf(c.txtChangeTime.visibility, text(c.txtOrderDate)))
        store.is_open = false
        // A closed store never shows an ASAP time, so the usual wait is skipped. The closed notice
        // replaces the checkout button.
        val closed = checkout(false)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(closed.txtStoreIsClosed.visibility, closed.btnCheckout.visibility))
    }
}
