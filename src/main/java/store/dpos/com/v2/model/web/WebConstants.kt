package store.dpos.com.v2.model.web

// Scripts that WebFragment.refresh runs on the page every 500 ms; they report through Droid.setData(value, key)
object WebConstants {
    // The app's bar (View Cart / Place Order) stands in for the page's own checkout and pay buttons
    fun removeButtonJS() = "\$('#btnCheckout,#btnPay').hide()"

    // Hooked once per page: AJAX_START with the loader's text when a request goes out, AJAX_STOP when none is left
    fun ajaxSendJS() = "if(!window.ooHooked){\$(document).ajaxSend(function(){Droid.setData('Processing your order...','AJAX_START')})" +
        ".ajaxStop(function(){Droid.setData('','AJAX_STOP')});window.ooHooked=true}"

    // PAY: the pay button's label while it is busy; DONE once the page shows the order complete
    fun payJS() = "var b=\$('#btnPay');if(b.prop('disabled'))Droid.setData(b.text(),'PAY');" +
        "if(\$('#orderComplete').length)Droid.setData('true','DONE')"
}
