/*
 * Checks the checkout screen's payment options, theme, tip, phone prompt and switch to delivery.
 * Each test starts from an empty cart opened from the main screen in pickup mode. The controller
 * is kept so the screen can be rebuilt from the same intent after a test changes the shared store
 * object, and c reads the newest activity from it on every use.
 */
package store.dpos.com.checkout

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import androidx.appcompat.app.AlertDialog

import java.time.Duration

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.activity_new_checkout.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import store.dpos.com.R
import store.dpos.com.TestServer
import store.dpos.com.TestServer.dialog
import store.dpos.com.TestServer.waitFor
import store.dpos.com.v2.model.Constants
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.TempDataMgr

@RunWith(RobolectricTestRunner::class)
class CheckoutScreenTest {
    private lateinit var controller: ActivityController<NewCheckoutActivity>
    private val c get() = controller.get()

    @Before
    fun start() {
        CartUtil.resetCart()
        PickupDeliveryFragment.resetSelection()
        TestServer.start()
        val main = TestServer.mainScreen().get()
        main.btnCart.performClick()
        controller = Robolectric.buildActivity(NewCheckoutActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        waitFor { c.txtOrderDate.text.isNotEmpty() && c.pbPaymentMethod.visibility == View.GONE }
    }

    /**
     * Store flags changed in a test show only once the screen is built again.
     */
    private fun reopen() {
        controller = Robolectric.buildActivity(NewCheckoutActivity::class.java, controller.intent).setup()
        waitFor { c.txtOrderDate.text.isNotEmpty() && c.pbPaymentMethod.visibility == View.GONE }
    }

    @Test
    fun paymentFollowsWhatTheStoreTakesAndAnOrderNeedsOne() {
        // The cart is still empty here.
        assertEquals("Payment is not required.", c.txtPaymentType.text)
        TestServer.cartCall { CartUtil.addItem(CurrentLocationMgr.menus[0].menu_items!![0], it) }
        val store = CurrentLocationMgr.getCurrentLocation()!!
        // getCurrentLocation returns the held store itself, so these changes reach every reader
        // until the next load replaces it.
        store.card = false
        reopen()
        // With cash only there is nothing to choose, so the change control is hidden.
        assertEquals(listOf("Cash", View.GONE), listOf(c.txtPaymentType.text, c.txtChangePayment.visibility))
        store.card = true
        store.cash = false
        // Clears the remembered method so the card-only screen starts with none chosen.
        NewCheckoutActivity.paymentMethod = null
        reopen()
        // Marks the upsell as shown so the checkout tap goes straight to the payment check.
        CartUtil.hasUpsellShown = true
        c.btnCheckout.performClick()
        assertEquals(c.getString(R.string.select_payment_method), ShadowToast.getTextOfLatestToast())
        // The cash-enabling promo code, sent with GO, makes Cash selectable even though the
        // store's cash flag is false.
        c.edtPromocode.setText(Constants.ENABLE_CASH_PROMOCODE)
        c.edtPromocode.onEditorAction(EditorInfo.IME_ACTION_GO)
        assertEquals(c.getString(R.string.enable_cash_promo_code), ShadowToast.getTextOfLatestToast())
        c.txtChangePayment.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = dialog().listView
        assertTrue((0 until list.count).any { list.adapter.getItem(it) == "Cash" })
    }

    private fun tip(amount: String) {
        c.edtAddTip.requestFocus()
        c.edtAddTip.append(amount)
        c.txtAddTip.performClick()
    }

    /**
     * Depth-first search for the first EditText; returns null if the tree has none.
     */
    private fun editText(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    /**
     * Returns a list, so a tip added twice would show as two prices.
     */
    private fun tipPrice() = CartUtil.getCart().cart_array.items.filter { it.description == "Driver's Tip" }.map { it.price }

    @Test
    fun storeThemeColoursAndImagesApply() {
        // setViewButtonTheme uses setBackgroundColor, which leaves a ColorDrawable holding the
        // store's theme colour.
        assertEquals(Color.parseColor("#C62828"), (c.btnCheckout.background as ColorDrawable).color)
        // Picasso loads asynchronously, so each poll moves the looper 50ms until the logo is
        // drawn.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).let { c.imgLogo.drawable != null } }
    }

    @Test
    fun tipIsAddedThenChangedNotAddedTwice() {
        tip("4.509")
        // An empty cart makes the total equal the tip. 4.5 rather than 4.51 shows the third
        // decimal is dropped, not rounded.
        waitFor { tipPrice() == listOf(4.5) && c.txtOrderTotal.text == "$4.50" }
        tip("6")
        // The second tip replaces the first line instead of adding one.
        waitFor { tipPrice() == listOf(6.0) && c.txtOrderTotal.text == "$6.00" }
        tip("0")
        assertEquals("Please enter a valid amount.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun missingPhoneNumberIsAskedForAndSaved() {
        TempDataMgr.getCurrentCustomer()!!.phoneNumber = ""
        CartUtil.hasUpsellShown = true
        // Each checkout tap asks for the missing number. The short one is refused with a toast,
        // and the second is accepted.
        for (number in listOf("12345", "0412999888")) {
            c.btnCheckout.performClick()
            val dialog = dialog()
            editText(dialog.window!!.decorView)!!.setText(number)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            if (number == "12345") assertEquals("Invalid phone number.", ShadowToast.getTextOfLatestToast())
        }
        // The flow moves past the phone prompt to a dialog holding btnOK.
        waitFor { ShadowDialog.getLatestDialog().findViewById<View>(store.dpos.com.R.id.btnOK) != null }
        assertEquals("0412999888", TempDataMgr.getCurrentCustomer()!!.phoneNumber)
    }

    @Test
    fun switchingToDeliveryRecreatesWithTheAddress() {
        assertEquals(true, PickupDeliveryFragment.isPickup())
        c.btnDelivery.performClick()
        // Delivery takes effect once the screen is recreated, showing the first address and its
        // $4.00 fee.
        controller.recreate()
        waitFor { c.txtAddress.text == "12 Swan St, Richmond 3121" && c.txtDeliveryFee.text == "$4.00" }
        assertEquals(false, PickupDeliveryFragment.isPickup())
    }
}
