/*
 * Loads the deal named by the BDL_DEAL_PLU extra and shows its name, description and price; if the
 * load fails, the screen shows the error and closes. Adding puts the deal in the cart through
 * CartUtil and closes the screen on success or error.
 */
package store.dpos.com.v2.ui.activity

import android.os.Bundle

import kotlinx.android.synthetic.main.activity_deals_page.*

import store.dpos.com.R
import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.api.enqueue
import store.dpos.com.v2.util.CartUtil

class DealsPageActivity : BaseActivity() {
    companion object {
        val BDL_DEAL_PLU = "BDL_DEAL_PLU"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deals_page)
        ApiClient.api.getDeal(intent.getStringExtra(BDL_DEAL_PLU)!!).enqueue({ showMessage(it); finish() }) { deal ->
            txtDealName.text = deal.validName
            txtDealDescription.text = deal.item_description
            // A missing price shows as $0.00.
            txtDealPrice.text = "$%.2f".format(deal.price ?: 0.0)
            btnAddDeal.setOnClickListener {
                // Disabled before the cart call, so a second tap cannot add the deal twice.
                btnAddDeal.isEnabled = false
                CartUtil.addItem(deal, object : CartUtil.CartCallback {
                    override fun onSuccess() = finish()

                    override fun onError(error: String) {
                        showMessage(error)
                        finish()
                    }
                })
            }
        }
    }
}
