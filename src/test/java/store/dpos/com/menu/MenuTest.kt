/*
 * Robolectric tests of the main screen's menu list: each test empties the cart, starts TestServer
 * and takes its main activity. layoutMenu measures and lays out the RecyclerView at 1080 by 40000
 * pixels and returns its child rows; texts flattens them into strings, a TextView row as its text
 * and an item row as whichever of its name, price and availability labels are visible. The tests
 * check section headers, footer text, prices, active-day text, dietary icons as ImageSpans in item
 * names, and what tapping items does to the cart.
 */
package store.dpos.com.menu

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.TextView

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.adapter_menu_item.view.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import store.dpos.com.TestServer
import store.dpos.com.v2.ui.activity.DealsPageActivity
import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        CartUtil.resetCart()
        TestServer.start()
        activity = TestServer.mainScreen().get()
    }

    private fun layoutMenu(): List<View> {
        // A fixed, exact 40000-pixel height lets the RecyclerView lay out every row rather than
        // only those a screen would show; rows past that height would be missing from the lists
        // below.
        activity.rvMenu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
        activity.rvMenu.layout(0, 0, 1080, 40000)
        return (0 until activity.rvMenu.childCount).map { activity.rvMenu.getChildAt(it) }
    }

    private fun texts(rows: List<View>) = rows.flatMap { row ->
        if (row is TextView) listOf(row.text.toString())
        else listOf(row.txtItemName, row.txtItemPrice, row.txtIsMenuActive).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    /**
     * Item rows are told from TextView rows by type; startsWith also matches names with text after
     * them, and first throws when no row matches.
     */
    private fun row(rows: List<View>, name: String) = rows.first { it !is TextView && it.txtItemName.text.startsWith(name) }

    @Test
    fun showsEverySectionWithHeaderItemsAndFooter() {
        // Lunch Specials is made inactive today: the first of its rows names the days it runs.
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // today turns Calendar's Sunday 1 to Saturday 7 into Monday 1 to Sunday 7, e.g. Wednesday
        // 4 gives (4 + 5) % 7 + 1 = 3; of Monday, Wednesday and Friday, today is dropped and two
        // are kept, so on Wednesday days is [1, 5].
        val days = listOf(1, 3, 5).filter { it != today }.take(2)
        // The days are stored as a comma-joined string such as "1,5", and the adapter is notified
        // so the rows are bound again with it.
        CurrentLocationMgr.menus.first { it.menu!!.menu_name == "Lunch Specials" }.menu!!.active_days = days.joinToString(",")
        activity.rvMenu.adapter!!.notifyDataSetChanged()
        val texts = texts(layoutMenu())
        val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri")
        for (header in listOf("Pizzas", "Sides", "Lunch Specials", "Deals", "Drinks")) assertTrue(header, header in texts)
        assertTrue(texts.toString(), "Deals need \$20 of other items." in texts)
        assertTrue("\$12.50" in texts)
        // Day numbers index names from Monday, so [1, 5] expects "Available day/s: Mon, Fri".
        assertTrue(texts.toString(), "Available day/s: ${names[days[0] - 1]}, ${names[days[1] - 1]}" in texts)
        // The row right after the Pizzas header must be Margherita; trimEnd allows a trailing
        // colon on its name.
        assertEquals("Margherita", texts[texts.indexOf("Pizzas") + 1].trimEnd(':'))
    }

    @Test
    fun dietaryFlagsBecomeIcons() {
        val name = row(layoutMenu(), "Garden") .txtItemName.text as Spanned
        assertTrue(name.getSpans(0, name.length, ImageSpan::class.java).isNotEmpty())
    }

    @Test
    fun tappingItemsFillsTheCartAndOutOfStockIsRefused() {
        val rows = layoutMenu()
        CurrentLocationMgr.itemIcons.clear() // a store without item icons: the tap still goes through
        row(rows, "Lunch Pasta").viewMenuItem.performClick()
        // The wait covers both the cart held by CartUtil and the total the cart button shows.
        TestServer.waitFor { CartUtil.getCart().cart_array.items.size == 1 && activity.btnCart.text.contains("12.50") }
        row(rows, "Chicken Wings").viewMenuItem.performClick()
        assertEquals("This item is out of stock.", ShadowToast.getTextOfLatestToast())
        row(rows, "Family Deal").viewMenuItem.performClick()
        assertEquals(DealsPageActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Neither the out-of-stock tap nor the deal tap added to the cart: the deal opened
        // DealsPageActivity instead, so the count stays at one.
        assertEquals(1, CartUtil.getCart().cart_array.items.size)
    }
}
