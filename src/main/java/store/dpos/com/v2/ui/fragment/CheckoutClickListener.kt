package store.dpos.com.v2.ui.fragment

import android.view.View

import store.dpos.com.R

// Place Order in checkout mode: clicks the page's pay button behind the payment loader. AJAX_START keeps the loader
// up while the page pays; AJAX_STOP takes it down, at once if the click sent nothing (the page refused the order).
class CheckoutClickListener(val fragment: WebFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.updatePaymentLoaderText(fragment.getString(R.string.web_placing_order))
        fragment.updatePaymentLoader(true)
        fragment.executeJS("Droid.setData('','AJAX_START');\$('#btnPay').click();if(!\$.active)Droid.setData('','AJAX_STOP')")
    }
}
