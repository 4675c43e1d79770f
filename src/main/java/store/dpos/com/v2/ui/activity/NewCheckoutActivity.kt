/*
 * Runs the checkout screen. It shows the cart, the pickup or delivery choice, the address and a
 * store map, the order time, a tip, a promo code and the payment method, then submits the order
 * through an injected presenter. onCreate calls init, which wires the listeners; when the store is
 * not offline, init also fills the views and attaches the presenter, which then calls back into
 * View methods such as showAddresses, updateDateList, showDropIn and finishOrdering. Selections
 * are kept in companion-object fields, so they survive recreate() and other screens can read them.
 * Card payments go through Braintree Drop-in and come back in onActivityResult, while the map
 * reports readiness through onMapReady and markers are redrawn each time the address section
 * updates.
 */
package store.dpos.com.v2.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.braintreepayments.api.dropin.DropInActivity
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.braintreepayments.api.dropin.utils.PaymentMethodType
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.mcxiaoke.koi.ext.inflater
import com.mcxiaoke.koi.ext.longToast
import com.mcxiaoke.koi.ext.toast

import dagger.android.AndroidInjection

import java.util.Date

import javax.inject.Inject

import kotlinx.android.synthetic.main.activity_new_checkout.*

import store.dpos.com.R
import store.dpos.com.v1.utils.FirebaseLoggingUtil
import store.dpos.com.v2.OOApplication
import store.dpos.com.v2.extension.convertOrderDateToday
import store.dpos.com.v2.extension.gone
import store.dpos.com.v2.extension.invisible
import store.dpos.com.v2.extension.isValidAusRequirePhoneNumber
import store.dpos.com.v2.extension.perfectDecimal
import store.dpos.com.v2.extension.visible
import store.dpos.com.v2.extension.visibleIf
import store.dpos.com.v2.model.Constants
import store.dpos.com.v2.model.Order
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.model.googlemap.GoogleLatLng
import store.dpos.com.v2.model.ordertime.OrderDate
import store.dpos.com.v2.model.ordertime.OrderTime
import store.dpos.com.v2.model.ordertime.OrderTimeList
import store.dpos.com.v2.ui.adapter.CartItemAdapter
import store.dpos.com.v2.ui.customview.MySupportMapFragment
import store.dpos.com.v2.ui.fragment.AddressDialogFragment
import store.dpos.com.v2.ui.fragment.PaymentDialogFragment
import store.dpos.com.v2.ui.fragment.PickupDeliveryFragment
import store.dpos.com.v2.ui.fragment.PromotionalDialogFragment
import store.dpos.com.v2.ui.fragment.TimeDialogFragment
import store.dpos.com.v2.ui.interfaces.HasPresenter
import store.dpos.com.v2.ui.mvp.contract.BaseContract
import store.dpos.com.v2.ui.mvp.contract.NewCheckoutContract
import store.dpos.com.v2.util.CartUtil
import store.dpos.com.v2.util.CurrentLocationMgr
import store.dpos.com.v2.util.IPUtil
import store.dpos.com.v2.util.TempDataMgr

class NewCheckoutActivity : BaseActivity(), NewCheckoutContract.View, HasPresenter, CartItemAdapter.OnItemDeleteListener, OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then; drawMarker adds nothing while it is null.
     */
    var googleMap: GoogleMap? = null
    /**
     * Created by the first updateCart call and reused afterwards through setItems.
     */
    var cartAdapter: CartItemAdapter? = null
    /**
     * The single marker on the small map; every redraw removes it first, so at most one exists.
     */
    var currentMarker: Marker? = null
    /**
     * Last date list accepted by updateDateList; showTimeDialog does nothing while it is null.
     */
    var orderTimeList: OrderTimeList? = null
    @Inject
    lateinit var presenter: NewCheckoutContract.Presenter
    @Inject
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Lets the tip watcher tell a focused, emptied field (put "$" back) from an unfocused lone "$"
     * (clear it).
     */
    var tipHasFocus: Boolean = false
    /**
     * Set by the payment dialog to the EFTPOS request text when that cash sub-type is picked,
     * otherwise empty; it is appended only to delivery order notes.
     */
    var requestEFTPOSNote: String? = ""
    val TAG = "CheckoutVw"
    var isFirstLoad = true
    /**
     * Addresses supplied by showAddresses; null until the presenter delivers them, and most checks
     * here treat null and empty alike as having no address.
     */
    var addresses: List<CustomerAddress>? = null

    /**
     * These fields belong to the class, not the instance, so selections made here survive the
     * recreate() done by the pickup/delivery toggle and stay readable by other screens after
     * finish.
     */
    companion object {
        val REQ_ADDRESS = 1
        val MY_PERMISSION_REQUEST_PHONE = 2
        /**
         * Holds a details_id from addresses; updateAddressView, redrawMarkers and
         * drawAddressMarker fall back to the first address's id when it is null, and addAddress
         * resets it.
         */
        var selectedAddressId: Int? = null
        var selectedTime: OrderTime? = null
        var selectedDate: OrderDate? = null
        /**
         * Braintree nonce for the chosen card; cash clears it, and isOrderValid rejects CARD while
         * it is null.
         */
        var selectedPaymentNonce: String? = null
        /**
         * Last Drop-in result; showAsCard uses it for the card's label and icon, and
         * resetPaymentMethod keeps a card selection only when it is present.
         */
        var dropInResult: DropInResult? = null
        /**
         * When true, the close button finishes with RES_FROM_REORDER instead of going through
         * onBackPressed.
         */
        var fromReorder: Boolean = false
        /**
         * REQ_ values are request codes for startActivityForResult, and RES_ values are result
         * codes for setResult; REQ_BRAINTREE and RES_DEFAULT share the value 0 but are never
         * compared with each other.
         */
        val REQ_BRAINTREE: Int = 0
        val RES_ORDER_SUCCESS: Int = 1
        val RES_ORDER_FAILED = 2
        val RES_PROMOCODE = 3

        val RES_DEFAULT = 0

        val RES_LOGIN = 4
        val RES_FROM_REORDER = 5
        /**
         * Makes reloadData fetch a default-payment token even when its other conditions would skip
         * that; a card result arriving clears it.
         */
        var hasPaymentMethodDeleted = false
        var paymentMethod: PaymentMethod? = null
        /**
         * orderNotes, selectedOrderTime, orderDate, futureDate and isOrderZero are written just
         * before or after the order is sent, for whoever runs after this activity finishes.
         */
        var orderNotes: String = ""
        var selectedOrderTime: String = ""
        var orderDate: Date? = null
        var futureDate: String? = null
        /**
         * True when both the order total and the delivery fee were zero at the moment the user
         * confirmed.
         */
        var isOrderZero = false
    }

    /**
     * Injection runs before super.onCreate, so presenter and sharedPreferences are ready before
     * init uses them; RES_DEFAULT is set first so that leaving without ordering reports it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AndroidInjection.inject(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_checkout)
        setResult(RES_DEFAULT)
        updateTheme()
        init()
    }

    /**
     * Refreshes the cart and payment views whenever the screen comes back, e.g. from Drop-in or
     * the address screen; on first launch reloadData therefore runs from both init and here.
     */
    override fun onResume() {
        super.onResume()
        reloadData()
    }

    /**
     * Wires every listener, then fills the views; the presenter is attached only for a store that
     * is not offline, so an offline store shows just the closed message built by updateData.
     */
    override fun init() {
        CurrentLocationMgr.setButtonTheme(btnCheckout)
        if (CurrentLocationMgr.showCash && !CurrentLocationMgr.showCard){

        }

        (supportFragmentManager.findFragmentById(R.id.fragmentMap) as? MySupportMapFragment)?.apply {
            getMapAsync(this@NewCheckoutActivity)
            setListener(object :MySupportMapFragment.OnTouchListener{
                override fun onTouch() {
                    this@NewCheckoutActivity.mainScrollView.requestDisallowInterceptTouchEvent(false)
                    if (selectedTime == null){
                        Toast.makeText(this@NewCheckoutActivity, "Please select order time", Toast.LENGTH_SHORT).show()
                    }else if (PickupDeliveryFragment.isPickup() || selectedAddressId != null && (addresses?.size ?: 0) != 0) {
                        showExpandedMap()
                    }else {
                        Toast.makeText(this@NewCheckoutActivity,"Please enter an address", Toast.LENGTH_SHORT).show()
                    }
                }

            })
        }
        // A reorder flow closes with RES_FROM_REORDER; otherwise onBackPressed decides, and it
        // refuses while the payment loader is shown.
        imgClose.setOnClickListener {
            if (fromReorder) {
                setResult(RES_FROM_REORDER)
                finish()
            } else {
                onBackPressed()
            }
        }
        // Keeps the tip field in a dollar-prefixed form: the watcher trims the text with
        // perfectDecimal(5, 2) and writes it back only when that changes it.
        edtAddTip.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val tipText = edtAddTip.text.toString()

                if (tipText.isEmpty()) {
                    return
                }

                val perfectText = tipText.perfectDecimal(5, 2)
                if (perfectText != tipText) {
                    // setText re-enters this watcher with the trimmed text; the cursor is moved to
                    // the end so typing continues after the last digit.
                    edtAddTip.setText(perfectText)
                    edtAddTip.setSelection(edtAddTip.text.length)
                }

                // An unfocused field holding only the dollar sign is emptied.
                if (tipText == "$" && !tipHasFocus) {
                    clearTip()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                Log.d("tipHasFocus", tipHasFocus.toString())
                // Deleting everything while focused puts the "$" back with the cursor after it, so
                // the prefix can't be erased by typing.
                if ((s == null || s.isEmpty()) && tipHasFocus) {
                    edtAddTip.setText(R.string.dollar_symbol)
                    edtAddTip.setSelection(1)
                }
            }
        })
        // Gaining focus replaces any text with "$"; losing focus only drops the flag, which the
        // watcher then reads.
        edtAddTip.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                tipHasFocus = true
                edtAddTip.setText(R.string.dollar_symbol)
                edtAddTip.setSelection(1)
            } else {
                tipHasFocus = false
            }
        }
        // Pre-order and future-order modes relabel the checkout button.
        if (PickupDeliveryFragment.isPreOrdering() || PickupDeliveryFragment.isFutureOrdering()) {
            btnCheckout.text = "Pre-Order"
        }
        // Changing address only applies to delivery.
        btnChangeAddress.visibleIf(!PickupDeliveryFragment.isPickup())
        txtRetryTime.setOnClickListener {
            presenter.loadOrderTime()
        }
        txtNoAddress.setOnClickListener {
            addAddress()
        }
        txtRetryAddress.setOnClickListener { presenter.loadAddresses() }
        txtChangeTime.setOnClickListener { showTimeDialog() }
        txtAddTip.setOnClickListener { validateTip() }
        // On Go, a code equal to Constants.ENABLE_CASH_PROMOCODE is handled locally, turning on
        // TempDataMgr's cash flag and clearing the field; once that flag is set, the same code
        // goes to presenter.checkPromocode like any other code. Returning false leaves the action
        // unconsumed.
        edtPromocode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                hideKeyboard()
                Log.d("CashEnable", "Value - ${TempDataMgr.isCashEnableFromPromocode}")
                if (edtPromocode.text.toString()==Constants.ENABLE_CASH_PROMOCODE && !TempDataMgr.isCashEnableFromPromocode){
                    showLoadingIndicator(R.string.checking_promocode)
                    TempDataMgr.isCashEnableFromPromocode = true
                    edtPromocode.text.clear()
                    hideLoadingIndicator()
                    toast(R.string.enable_cash_promo_code)
                }else{
                    presenter.checkPromocode(edtPromocode.text.toString(), this)
                }
            }
            false
        }
        btnPickup.setOnClickListener(getOptionListener(true))
        btnDelivery.setOnClickListener(getOptionListener(false))
        rvCart.layoutManager = LinearLayoutManager(this)
        // The button's text doubles as a busy flag, and only "Place Order" proceeds. The checks
        // run in order: the upsell prompt (shown at most once, through CartUtil.hasUpsellShown),
        // then a missing phone number, then processOrder's validation and confirmation.
        btnCheckout.setOnClickListener {
            if (btnCheckout.text == "Place Order") {
                // Every checkout attempt drops the promo-enabled cash flag before anything else
                // runs.
                TempDataMgr.isCashEnableFromPromocode = false
                if (!CartUtil.hasUpsellShown && CartUtil.getUpsellItem() != null) {
                    showPromptDialog()
                } else {
                    if (TempDataMgr.getCurrentCustomer()?.phoneNumber?.isEmpty()!!) {
                        showPhoneNumberDialog()
                    } else {
                        processOrder()
                    }
                }
            } else {
                showMessage("Please wait until your last order has finished processing.")
            }
        }
        btnChangeAddress.setOnClickListener { showAddressDialog() }
        // When the store offers only card and no promo has unlocked cash, the link asks the
        // presenter for a client token directly; in every other case the cash/card dialog opens.
        txtChangePayment.setOnClickListener {
            if (!CurrentLocationMgr.showCash && CurrentLocationMgr.showCard && !TempDataMgr.isCashEnableFromPromocode) {
                presenter.generateClientToken()
            } else {
                showPaymentDialog()
            }
        }
        // Cart and payment views load before the offline check; for an offline store, updateData
        // hides the sections and shows the closed message.
        reloadData()
        if (PickupDeliveryFragment.isOffline().not()) {
            updateDeliveryFee()
            updateAddressView()
            updateSelectionButtons()
            updateSelectedDateViews()
            presenter.attachView()
        }
    }


    /**
     * Asks Braintree for the customer's previously used payment method with the given client
     * token. A result with a type becomes the selected card: the nonce is stored, the method is
     * set to CARD, the dialog index is mapped and the label is shown. With no type, the spinner
     * stops and the change link stays hidden only when both the loyalty-adjusted total and the
     * delivery fee are zero.
     */
    override fun loadDefaultPaymentMethod(token: String) {
        DropInResult.fetchDropInResult(
            this,
            token,
            object : DropInResult.DropInResultListener {
                override fun onResult(result: DropInResult?) {
                    Log.d("checkPaymentMethod", result?.paymentMethodType.toString())
                    result?.paymentMethodType?.let {
                        selectedPaymentNonce = result.paymentMethodNonce!!.nonce
                        paymentMethod = PaymentMethod.CARD
                        hasPaymentMethodDeleted = false
                        updatePaymentDialog(result)
                        showResultInfo(result)
                    } ?: run {
                        txtChangePayment.visibleIf(!(CartUtil.getCart().cart_array.isLoyaltyAndTotalZero && CartUtil.getCart().isDeliveryFeeZero))
                        pbPaymentMethod.gone()
                    }
                }

                override fun onError(exception: Exception?) {
                    pbPaymentMethod.gone()
                    txtChangePayment.visible()
                    exception?.printStackTrace()
                }
            })
    }

    /**
     * Swaps the change link for a spinner while the presenter fetches a token for the default
     * method; loadDefaultPaymentMethod, resetPaymentMethod and showAsCard hide the spinner again.
     */
    private fun generateClientToken(){
        txtChangePayment.gone()
        pbPaymentMethod.visible()
        presenter.generateClientTokenForDefaultPayment()
    }

    /**
     * Parses the tip and rejects zero. If the cart already holds an item described "Driver's Tip",
     * its price is replaced and the totals are recounted locally; otherwise CartUtil.addDriverTip
     * adds the tip behind a loading indicator and the views refresh on success. Example: "$4.50"
     * gives 4.5, which becomes the existing tip's price.
     */
    private fun validateTip() {
        val tipText = edtAddTip.text.toString()
        // Every "$" is stripped before parsing, so a lone "$" becomes an empty string, parses to
        // null and takes the invalid-amount branch.
        val amount = tipText.replace("$", "").toDoubleOrNull()
        val cart = CartUtil.getCart()

        if (amount != null) {

            if (amount == 0.0){
                hideKeyboard()
                toast("Please enter a valid amount.")
                clearTip()
            }else {
                Log.d("cartSize", CartUtil.getCart().cart_array.items.size.toString())
                if (cart.cart_array.items.isNotEmpty()) {
                    // The loop returns on the first tip item it finds, so an existing tip is only
                    // repriced and never duplicated.
                    for (item in cart.cart_array.items) {
                        if (item.description == "Driver's Tip") {
                            item.price = amount
                            cart.cart_array.recountTotal()
                            reloadData()
                            hideKeyboard()
                            tipHasFocus = false
                            clearTip()
                            return
                        }
                    }
                }

                showLoadingIndicator(R.string.adding_items)
                CartUtil.addDriverTip(this, amount, object : CartUtil.CartCallback {

                    override fun onSuccess() {
                        hideLoadingIndicator()
                        reloadData()
                        hideKeyboard()
                        tipHasFocus = false
                        clearTip()
                    }

                    override fun onError(error: String) {
                        hideLoadingIndicator()
                        hideKeyboard()
                        toast(error)
                        tipHasFocus = false
                        clearTip()
                    }
                })
            }
        } else {
            // Unparseable text is left in the field; only the flag and the keyboard are reset.
            tipHasFocus = false
            hideKeyboard()
            toast("Please enter a valid amount.")
        }
    }

    /**
     * Emptying the text fires the watcher, which puts "$" back if tipHasFocus is still true, so
     * validateTip's update and add paths clear the flag before calling this.
     */
    private fun clearTip() {
        edtAddTip.text.clear()
        edtAddTip.clearFocus()
    }

    /**
     * Builds the Order passed to the expanded map. The type comes from the pickup/delivery
     * selection, the requested time from the ASAP estimate or the chosen date and time, and, for a
     * matched address, the address text and coordinates are added. Example: day "today" with value
     * "18:30" gives convertOrderDateToday()'s text followed by " 18:30". selectedTime must be set;
     * the map touch handler checks this first.
     */
    private fun generateOrder(): Order {
        val order = Order()
        order.also {
            it.order_type = PickupDeliveryFragment.getSelectionString()
            if (selectedTime!!.isASAP) {
                it.requested_time = PickupDeliveryFragment.getEstTimeString()
            } else if (selectedDate?.day == "today")
                it.requested_time =
                    "${selectedDate?.day!!.convertOrderDateToday()} ${selectedTime?.value}"
            else {
                it.requested_time = "${selectedDate?.day} ${selectedTime?.value}"
            }
            if (selectedAddressId != null && addresses?.isNotEmpty() == true) {
                val address = addresses!!.find { address ->
                    address.details_id == selectedAddressId
                }

                order.delivery_address = address?.completeAddress()
                order.lat = address?.lat!!.toDouble()
                order.lng = address.lng!!.toDouble()
            }
        }
        return order
    }

    /**
     * The Order goes into the intent as an extra, so it must be a type that putExtra accepts, such
     * as Parcelable.
     */
    private fun showExpandedMap(){
        val intent = Intent(this@NewCheckoutActivity, ExpandedMapActivity::class.java)
        intent.putExtra(ExpandedMapActivity.BDL_ORDER, generateOrder())
        startActivity(intent)
    }

    /**
     * Does nothing until updateDateList has stored a list; on dismissal the date label is redrawn
     * from the companion selectedDate and selectedTime.
     */
    private fun showTimeDialog() {
        orderTimeList?.let { dateList ->
            val timeDialogFragment = TimeDialogFragment.newInstance(dateList)
            timeDialogFragment.apply {
                setOnTimeDismissListener(object : TimeDialogFragment.OnTimeDismissListener {
                    override fun onDismiss() {
                        updateSelectedDateViews()
                    }
                })
            }.show(supportFragmentManager, "Time")
        }
    }

    /**
     * The chosen type is applied at once, and TempDataMgr.hasPaymentTypeReselected is set;
     * reloadData, updatePaymentMethodViews and showAsCard all read that flag.
     */
    private fun showPaymentDialog() {
        PaymentDialogFragment().apply {
            setOnPaymentSelectedListener(object : PaymentDialogFragment.OnPaymentSelectedListener {
                override fun onPaymentTypeSelected(paymentType: PaymentMethod, cashPaymentType: String?) {
                    requestEFTPOSNote = if (cashPaymentType == "EFTPOS") this@NewCheckoutActivity.getString(R.string.request_EFTPOS) else ""
                    updatePaymentMethod(paymentType)
                    TempDataMgr.hasPaymentTypeReselected = true
                }
            })
        }.show(supportFragmentManager, "Payment")
    }

    /**
     * Picking an address stores its id and passes the address to the presenter; dismissal rebuilds
     * the address section, which also reloads store info and markers.
     */
    private fun showAddressDialog() {
        AddressDialogFragment().apply {
            setOnAddressDialogDismissListener(object :
                AddressDialogFragment.OnAddressDialogDismissListener {
                override fun onAddressDialogDismiss() {
                    updateAddressView()
                }

                override fun onAddressSelected(address: CustomerAddress) {
                    selectedAddressId = address.details_id
                    presenter.updateAddress(address)
                }
            })
        }.show(supportFragmentManager, "Address")
    }


    /**
     * Refreshes the cart views, then decides how payment is shown. A cart whose delivery fee and
     * loyalty-adjusted total are both zero needs no payment and is set to cash. Otherwise a
     * default-card token is fetched, unless cash-only, a reselected type, a valid token or a guest
     * customer makes that unnecessary; in those cases it is fetched only after a method was
     * deleted. Last, the payment views are redrawn and the chosen method is sent to the presenter,
     * with the cart refreshed once it finishes.
     */
    override fun reloadData() {
        updateData()
        if (CartUtil.getCart().isDeliveryFeeZero && CartUtil.getCart().cart_array.isLoyaltyAndTotalZero){
            setupNoPayment()
        } else {
            if (CurrentLocationMgr.showCash && !CurrentLocationMgr.showCard || TempDataMgr.hasPaymentTypeReselected || TempDataMgr.hasValidToken || TempDataMgr.getCurrentCustomer()?.isGuest == true){
                if (hasPaymentMethodDeleted){
                    generateClientToken()
                }
            } else{
                generateClientToken()
            }
            updatePaymentMethodViews()
            if (paymentMethod != null) {
                presenter.selectPaymentMethod(paymentMethod!!) {
                    updateCart()
                }
            }
        }
    }

    /**
     * An offline store hides every section except the closed message and returns early. Otherwise
     * cart visibility, the delivery and driver-tip rows, the button labels and the error texts all
     * come from CartUtil's current cart, and the delivery fee string is saved to shared
     * preferences under "DELIVERY_KEY".
     */
    private fun updateData() {
        when {
            PickupDeliveryFragment.isOffline() -> {
                txtStoreIsClosed.visible()
                btnCheckout.gone()
                rvCart.gone()
                cart_footer.gone()
                cart_selection.gone()
                viewMap.gone()
                dividerAddress.gone()
                viewTimeSelection.gone()
                dividerTime.gone()
                dividerItems.gone()
                viewNotes.gone()
                dividerNotes.gone()
                viewPromocode.gone()
                dividerPromocode.gone()
                viewPayment.gone()
                dividerFooter.gone()
                return
            }
            else -> {
                val cart = CartUtil.getCart()
                txtEmptyCart.visibleIf(cart.cart_array.items.isEmpty())
                updateCart()
                viewDelivery.visibleIf(PickupDeliveryFragment.isPickup().not() && cart.delivery_fee != null)
                viewDriverTip.visibleIf(PickupDeliveryFragment.isPickup().not() && CartUtil.getDriver_plu().isNullOrEmpty().not())
                dividerItems.visibleIf(PickupDeliveryFragment.isPickup().not() && CartUtil.getDriver_plu().isNullOrEmpty().not())
                sharedPreferences.edit().putString("DELIVERY_KEY", cart.delivery_fee).apply()
                // PaymentDialogFragment.selectedPayment is 0 when nothing is chosen (1-3 for card
                // brands, 4 for cash), so the link reads SELECT.
                txtChangePayment.text = if (PaymentDialogFragment.selectedPayment == 0) "SELECT" else "CHANGE"
                // Follows MainActivity.isOrderProcessCompleted, which showProcessOrderDialog sets
                // to false; while the label reads "Processing", the checkout click only shows a
                // wait message.
                btnCheckout.text = if (MainActivity.isOrderProcessCompleted) "Place Order" else "Processing"
                txtError.visibleIf(cart.hasErrors())
                txtError.text = cart.errorString
                txtNote.visibleIf(txtEmptyCart.visibility == View.GONE)
                txtDisabledError.visibleIf(cart.hasNonDiscountable())
                // Cart logs are shown as a long toast on every refresh while they exist.
                if (CartUtil.getCart().hasLogs()) {
                    longToast(CartUtil.getCart().logString.toString())
                }
            }
        }
    }

    /**
     * Shows each option only when the store offers it; the active one is green with white text and
     * the other grey with black.
     */
    fun updateSelectionButtons() {
        btnPickup.visibleIf(PickupDeliveryFragment.isPickupShown())
        btnDelivery.visibleIf(PickupDeliveryFragment.isDeliveryShown())
        val pickup = PickupDeliveryFragment.isPickup()
        btnPickup.setBackgroundResource(if (pickup) R.color.oo_green else R.color.oo_gray)
        btnPickup.setTextColor(if (pickup) Color.WHITE else Color.BLACK)
        btnDelivery.setBackgroundResource(if (!pickup) R.color.oo_green else R.color.oo_gray)
        btnDelivery.setTextColor(if (!pickup) Color.WHITE else Color.BLACK)
    }

    /**
     * Choosing pickup always cancels pre-ordering and resets the label. A real mode switch resets
     * the time, stores the new mode and recreates the activity so init runs again; the companion
     * selections survive the recreate.
     */
    private fun getOptionListener(isPickup: Boolean): View.OnClickListener {
        return View.OnClickListener {
            if (isPickup) {
                PickupDeliveryFragment.setIsPreOrdering(false)
                btnCheckout.text = "Place Order"
            }
            if (isPickup != PickupDeliveryFragment.isPickup()) {
                PickupDeliveryFragment.resetTimeSelection()
                PickupDeliveryFragment.setIsPickup(isPickup)
                recreate()
            }
        }
    }

    /**
     * Not cancelable; OK opens the deals page for the PLU of the cart's free special.
     */
    override fun showAlert() {
        AlertDialog.Builder(this)
            .setTitle("Hi " + TempDataMgr.getCurrentCustomer()?.firstName)
            .setMessage("You have received a free deal item!")
            .setPositiveButton(getString(R.string.ok)) { _, _ ->
                Intent(
                    this@NewCheckoutActivity, DealsPageActivity::class.java
                ).also {
                    it.putExtra(DealsPageActivity.BDL_DEAL_PLU, CartUtil.getCart().free_item_special?.plu)
                    startActivity(it)
                }
            }.setCancelable(false).show()
    }

    /**
     * Pickup shows the store's name and address. A guest choosing delivery gets no map or address
     * and the method returns early. Delivery with addresses shows the selected one, or the first
     * when the id is null or no longer in the list; it then stores that address in TempDataMgr and
     * asks the presenter for store info by street and suburb. With no addresses, the section is
     * hidden and the presenter checks for addresses. Markers and the request time refresh at the
     * end.
     */
    fun updateAddressView() {
        viewAddress.visible()
        viewMap.visible()
        dividerAddress.visible()
        if (PickupDeliveryFragment.isPickup()) {
            txtStoreName.visible()
            txtNoAddress.gone()
            txtRetryAddress.gone()
            val currentLocation = CurrentLocationMgr.getCurrentLocation()
            txtStoreName.text = currentLocation?.storeName
            txtAddress.text = currentLocation?.completeAddress
        } else {
            if (TempDataMgr.getCurrentCustomer()?.isGuest == true) {
                viewMap.gone()
                dividerAddress.gone()
                return
            }
            txtStoreName.text = "Delivery Address"
            if (addresses?.isNotEmpty() == true) {
                // Change is offered only when there is another address to switch to.
                btnChangeAddress.visibleIf(addresses!!.size > 1)
                txtNoAddress.gone()
                txtRetryAddress.gone()
                var address = addresses!!.find {
                    it.details_id == selectedAddressId
                }
                if (selectedAddressId == null || address == null) {
                    selectedAddressId = addresses!![0].details_id
                    address = addresses!![0]
                }

                address.let {
                    txtAddress.text = it.completeAddress()
                    TempDataMgr.setCurSelectedAddress(it)
                    presenter.loadStoreInfoWithAddress(
                        TempDataMgr.getCurSelectedAddress()?.customer_street_name!!,
                        TempDataMgr.getCurSelectedAddress()?.customer_suburb!!
                    )
                }

            } else {
                viewAddress.gone()
                presenter.checkAddresses()
            }
        }
        redrawMarkers()
        presenter.setupRequestTime()
    }

    override fun resetPromocode() {
        edtPromocode.setText("")
    }

    /**
     * Closing the keyboard needs the focused view's window token; with nothing focused the
     * keyboard is left as is.
     */
    private fun hideKeyboard() {
        val view = currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Hides the change-time link and forces ASAP.
     */
    override fun hideRequestTime() {
        txtChangeTime.gone()
        selectAsap()
    }

    /**
     * Replaces the time with a new ASAP entry and leaves selectedDate as it was; generateOrder and
     * isOrderValid need no date for ASAP.
     */
    private fun selectAsap() {
        selectedTime = OrderTime("ASAP")
        updateSelectedDateViews()
    }

    //Make sure to call whenever changing the selection of date and/or time
    override fun updateSelectedDateViews() {
        txtOrderDate.visible()
        // ASAP shows "ASAP [estimate]" when an estimate exists, or "ASAP" alone; a full choice
        // shows "date - time"; anything else shows the select-time prompt.
        if (selectedTime != null && selectedTime!!.isASAP) {
            val asapText = getString(R.string.asap)
            val dateText = if (!PickupDeliveryFragment.getEstTimeString().isBlank()) {
                "$asapText [${PickupDeliveryFragment.getEstTimeString()}]"
            } else {
                asapText
            }
            txtOrderDate.text = dateText

        } else if (selectedDate != null && selectedTime != null) {
            txtOrderDate.text = "${selectedDate!!.formattedString} - ${selectedTime!!.formattedString}"
        } else {
            txtOrderDate.setText(R.string.select_time)
        }
    }

    override fun updateDeliveryFee() {
        // The fee string gets "$" in front; the row is shown only for delivery with a non-null
        // fee.
        viewDelivery.visibleIf(PickupDeliveryFragment.isPickup().not() && CartUtil.getCart().delivery_fee != null)
        txtDeliveryFee.text = "$" + CartUtil.getCart().delivery_fee
    }

    private fun showProcessOrderDialog() {
        // Not cancelable. Confirming marks processing as started, which updateData turns into the
        // "Processing" label, sends the order, and records the confirmation time and whether the
        // order was zero-total.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(R.string.confirm_action)
            .setMessage(R.string.continue_place_order).setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.yes) { _, _ ->
                MainActivity.isOrderProcessCompleted = false
                continueProcessOrder()
                orderDate = Date()
                isOrderZero = CartUtil.getCart().cart_array.isOrderTotalZero && CartUtil.getCart().isDeliveryFeeZero
            }.create().show()
    }

    private fun processOrder() {
        // isOrderValid has already shown its own error when this does nothing.
        if (isOrderValid()) {
            showProcessOrderDialog()
        }
    }

    /**
     * Stores the order id in MainActivity and copies the time, future date and notes into the
     * companion fields, then finishes with RES_ORDER_SUCCESS. Delivery notes have the EFTPOS
     * request appended after a space. futureDate is written only for a non-ASAP date that is not
     * today.
     */
    override fun showOrderStatusPage(orderId: String) {
        MainActivity.setCurOrderId(orderId)
        val isASAP = (selectedTime != null && selectedTime!!.isASAP)
        val orderTime = if (isASAP) {
            "ASAP"
        } else {
            selectedTime!!.value
        }
        btnCheckout.text = "Processing"
        selectedOrderTime = orderTime
        if (isASAP.not() && selectedDate!!.isToday.not()) {
            futureDate = selectedDate!!.day
        }
        orderNotes = if (PickupDeliveryFragment.isPickup().not()) edtOrderNotes.text.toString() + " " + requestEFTPOSNote else edtOrderNotes.text.toString()
        setResult(RES_ORDER_SUCCESS)
        finish()
    }

    /**
     * Collects presenter.processOrder's arguments from the current selections; the confirmation
     * dialog and the resubmit button both call it. Example: time value "19:00" on a non-today date
     * gives requestTime "19:00" and futureDate equal to that date's day string; ASAP gives "ASAP"
     * and no future date.
     */
    private fun continueProcessOrder() {
        val isASAP = (selectedTime != null && selectedTime!!.isASAP)
        // paymentMethod must be set here; isOrderValid rejects a null method before the
        // confirmation dialog can appear.
        val paymentMethodType: String = paymentMethod!!.apiString
        // This local orderNotes shadows the companion field, which only showOrderStatusPage
        // writes.
        val orderNotes: String? = if (PickupDeliveryFragment.isPickup().not()) edtOrderNotes.text.toString() + " " + requestEFTPOSNote else edtOrderNotes.text.toString()
        val address: Int? = selectedAddressId
        val requestTime: String? = if (isASAP) "ASAP" else selectedTime!!.value
        // This local futureDate also shadows the companion field, so the companion value is left
        // untouched here.
        var futureDate: String? = null
        if (isASAP.not() && selectedDate!!.isToday.not()) {
            futureDate = selectedDate!!.day
        }

        presenter.processOrder(
            paymentMethodType, selectedPaymentNonce, orderNotes, address, requestTime, futureDate
        )
    }

    private fun logOrderDetails() {
        Log.d(TAG, CurrentLocationMgr.getClientId().toString())
        Log.d(TAG, IPUtil.getIPAddress(true))
        Log.d(TAG, paymentMethod.toString().toLowerCase())
        Log.d(TAG, CartUtil.getCartArrayJSON())
        Log.d(TAG, edtOrderNotes.text.toString())
        Log.d(TAG, PickupDeliveryFragment.getSelectionString())
        Log.d(TAG, selectedAddressId.toString())
        Log.d(TAG, CurrentLocationMgr.getClientCode().toString())
    }

    /**
     * Needs an upsell item, which the checkout click confirms before calling this. Setting
     * hasUpsellShown right after showing limits the prompt to one appearance. On dismissal the
     * flow resumes with processOrder or the phone dialog, and then the data is reloaded.
     */
    private fun showPromptDialog() {
        val item = CartUtil.getUpsellItem()!!
        PromotionalDialogFragment.newInstance(item, item.menu_id).apply {
            setOnDismissListener(object : PromotionalDialogFragment.OnDismissListener {
                override fun onPromotionalPromptDismiss() {
                    if (TempDataMgr.getCurrentCustomer()?.phoneNumber?.isNotEmpty()!!) processOrder()
                    else showPhoneNumberDialog()
                    reloadData()
                }
            })

            isCancelable = false
            show(supportFragmentManager, "Promotional prompt")
        }
        CartUtil.hasUpsellShown = true
    }

    private fun showPhoneNumberDialog() {
        val input = EditText(this)
        // The length filter caps input at 10 digits.
        input.inputType = InputType.TYPE_CLASS_NUMBER
        input.setHint(R.string.please_enter_phone_number)
        input.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10))
        input.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        // Only numbers that pass isValidAusRequirePhoneNumber are saved, both through the
        // presenter and in TempDataMgr. Saving does not resume the order, so the user presses
        // checkout again.
        AlertDialog.Builder(this).setTitle("Phone Number Required")
            .setMessage("We require your phone number so that we can update you on your orders.")
            .setView(input).setPositiveButton("SAVE") { _, _ ->
                val phoneNumber = input.text.toString()
                if (phoneNumber.isValidAusRequirePhoneNumber()) {
                    updatePhoneNumber(input.text.toString())
                    TempDataMgr.setCustomerPhone(input.text.toString())
                } else {
                    Toast.makeText(this@NewCheckoutActivity, "Invalid phone number.", Toast.LENGTH_SHORT).show()
                }
            }.setNegativeButton("CANCEL", null)
            .setIcon(android.R.drawable.ic_dialog_alert).show()
    }



    /**
     * Clears the date, time, payment nonce, dialog index, pickup/delivery selection, cart, orders
     * and loyalty whatever the outcome. Success also logs a Firebase event and drops the
     * reselected and valid-token flags. The result code tells the caller which outcome occurred.
     */
    override fun finishOrdering(isSuccess: Boolean) {
        selectedDate = null
        selectedTime = null
        CartUtil.resetPaymentNonce()
        PaymentDialogFragment.selectedPayment = 0
        PickupDeliveryFragment.resetSelection()
        PickupDeliveryFragment.setHasInitiallyShown(true)
        CartUtil.resetCart()
        TempDataMgr.setOrders(null)
        TempDataMgr.setLoyalty(null)
        if (isSuccess) {
            FirebaseLoggingUtil.logEvent(
                this,
                FirebaseLoggingUtil.LogType.SUCCESSFUL_ORDER,
                TempDataMgr.getCurrentCustomer()
            )
            TempDataMgr.hasPaymentTypeReselected = false
            TempDataMgr.hasValidToken = false
            setResult(RES_ORDER_SUCCESS)
        } else {
            setResult(RES_ORDER_FAILED)
        }
        finish()
    }

    /**
     * A non-cancelable custom dialog offering three choices: resubmit with the same selections,
     * call the store, or its own cancel button, which dismisses the dialog and leaves through
     * onBackPressed.
     */
    override fun showConfirmationFail() {

        val dialogBuilder = AlertDialog.Builder(this)
        @SuppressLint("InflateParams") val dialogView = inflater.inflate(R.layout.custom_dialog, null)
        dialogBuilder.setView(dialogView).setPositiveButton(R.string.resubmit_order) { _, _ ->
            continueProcessOrder()
        }
            .setNegativeButton(R.string.call_store) { _, _ ->
                callStore()
            }.setCancelable(false)
        dialogBuilder.create()
        val alert = dialogBuilder.show()

        dialogView.findViewById<View>(store.dpos.com.chattyvespa.R.id.btnCancel).setOnClickListener {
            alert.dismiss()
            onBackPressed()
        }
    }

    /**
     * Returns the current grant; when it is missing, the request is fired and false is returned,
     * so the call happens later from onRequestPermissionsResult.
     */
    private fun checkOrRequestForPhonePermission(): Boolean {
        val isGranted =
            ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        if (isGranted.not()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSION_REQUEST_PHONE)
        }
        return isGranted
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A granted CALL_PHONE request re-enters callStore, now with the permission, to place the
        // call the user asked for.
        if (requestCode == MY_PERMISSION_REQUEST_PHONE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callStore()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * ACTION_CALL dials directly and needs CALL_PHONE; the number is the current location's
     * clientPhone.
     */
    private fun callStore() {
        val isGranted = checkOrRequestForPhonePermission()
        if (isGranted) {
            try {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = Uri.parse("tel:" + CurrentLocationMgr.getCurrentLocation()?.clientPhone)
                startActivity(intent)
            } catch (s: Exception) {
            }
        }
    }

    /**
     * Runs the checks in order: payment, then address (delivery only), then time. A later failure
     * overwrites the message of an earlier one, so only the last failing check is reported. Cart
     * errors open their own dialog and suppress the message. Example: no payment and no time shows
     * only "select time". Returns true only when nothing failed.
     */
    private fun isOrderValid(): Boolean {
        var errString = R.string.something_went_wrong
        var shouldShow = false


        // Read as: no method at all, or CARD without a nonce.
        if (paymentMethod == null || paymentMethod == PaymentMethod.CARD && selectedPaymentNonce == null) {
            shouldShow = true
            errString = R.string.select_payment_method
        }
        // Fails for delivery when the selected id matches none of the loaded addresses, including
        // when addresses is null.
        if (addresses?.find {
                it.details_id == selectedAddressId
            } == null && PickupDeliveryFragment.isPickup().not()) {
            shouldShow = true
            errString = R.string.select_address
        }

        if (selectedTime?.isASAP != true && (selectedDate == null || selectedTime == null)) {
            shouldShow = true
            errString = R.string.select_time
        }

        var itemsInvalid = false
        if (CartUtil.getCart().hasErrors()) {
            showErrorDialog()
            shouldShow = true
            itemsInvalid = true
        }
        if (shouldShow && !itemsInvalid) {
            showMessage(errString)
        }
        return !shouldShow
    }

    private fun showErrorDialog() {
        val cart = CartUtil.getCart()
        AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(cart.errorString)
            .setPositiveButton(R.string.ok, null).setCancelable(false).create().show()
    }

    /**
     * Clears the id so that updateAddressView picks again once onActivityResult, via REQ_ADDRESS,
     * has the presenter reload addresses.
     */
    private fun addAddress() {
        selectedAddressId = null
        startActivityForResult(Intent(this, AddressDetailsActivity::class.java), REQ_ADDRESS)
    }

    /**
     * Back does nothing while showLoadingScreen's overlay is visible; otherwise the activity
     * finishes directly, without calling super.
     */
    override fun onBackPressed() {
        if (paymentLoader.visibility != View.VISIBLE) {
            finish()
        }
    }

    /**
     * The parameter shadows the companion field, hence the qualified assignment. Cash drops any
     * nonce and Drop-in result; card asks the presenter for a client token.
     */
    private fun updatePaymentMethod(paymentMethod: PaymentMethod) {
        NewCheckoutActivity.paymentMethod = paymentMethod
        if (paymentMethod == PaymentMethod.CASH) {
            selectedPaymentNonce = null
            dropInResult = null
            showAsCash()
        } else {
            presenter.generateClientToken()
        }
    }

    override fun showDropIn(clientToken: String) {
        // vaultManager(true) lets the user manage saved methods inside Drop-in; the result comes
        // back under REQ_BRAINTREE.
        val dropInRequest = DropInRequest().vaultManager(true).clientToken(clientToken)
        startActivityForResult(dropInRequest.getIntent(this), REQ_BRAINTREE)
    }

    /**
     * A Drop-in success with a nonce becomes the selected card, the same way
     * loadDefaultPaymentMethod handles it; an empty nonce resets payment and shows an error; a
     * cancel does nothing; any other result shows Drop-in's error message. A return from the
     * address screen reloads addresses whatever its result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_BRAINTREE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT) as DropInResult
                selectedPaymentNonce = result.paymentMethodNonce?.nonce
                if (!selectedPaymentNonce.isNullOrEmpty()) {
                    FirebaseLoggingUtil.logEvent(
                        this, FirebaseLoggingUtil.LogType.ADD_PAYMENT_INFO,
                        TempDataMgr.getCustomerId()
                    )
                    hasPaymentMethodDeleted = false
                    updatePaymentDialog(result)
                    showResultInfo(result)
                } else {
                    resetPaymentMethod()
                    showMessage(R.string.something_went_wrong)
                }
                updatePaymentMethodViews()
            } else if (resultCode != Activity.RESULT_CANCELED) {

                val error = data?.getSerializableExtra(DropInActivity.EXTRA_ERROR) as Exception?
                showMessage(error!!.message.toString())
            }
        } else if (requestCode == REQ_ADDRESS) {
            presenter.loadAddresses()
        }
    }

    /**
     * Keeps the result for showAsCard's label and tells the presenter card is selected, reloading
     * the data when that completes.
     */
    private fun showResultInfo(result: DropInResult) {
        dropInResult = result
        presenter.selectPaymentMethod(PaymentMethod.CARD) {
            reloadData()
        }
        showAsCard()
    }

    private fun updatePaymentDialog(result: DropInResult){
        // Maps the brand to the dialog index: Visa 1, Mastercard 2, PayPal 3, and any other type
        // also 2.
        when(result.paymentMethodType){
            PaymentMethodType.VISA -> PaymentDialogFragment.selectedPayment = 1
            PaymentMethodType.MASTERCARD -> PaymentDialogFragment.selectedPayment = 2
            PaymentMethodType.PAYPAL ->PaymentDialogFragment.selectedPayment = 3
            else -> PaymentDialogFragment.selectedPayment = 2
        }
    }

    /**
     * Guests get no payment section. A store offering only cash or only card forces that method,
     * and cash-only also marks the type as reselected. Otherwise an unset method shows the select
     * prompt. The chosen method is then drawn, with cash also setting dialog index 4.
     */
    fun updatePaymentMethodViews() {
        if (TempDataMgr.getCurrentCustomer()?.isGuest == true) {
            viewPayment.gone()
            return
        }
        val isCash = CurrentLocationMgr.showCash && CurrentLocationMgr.showCard.not()
        val isCard = CurrentLocationMgr.showCash.not() && CurrentLocationMgr.showCard
        txtPaymentType.visible()
        viewPayment.visible()
        when {
            isCash -> {
                paymentMethod = PaymentMethod.CASH
                TempDataMgr.hasPaymentTypeReselected = true
            }
            isCard -> {
                paymentMethod = PaymentMethod.CARD
            }
            paymentMethod == null -> {
                txtPaymentType.text = "Select Payment Method"
                imgPaymentType.setImageResource(R.drawable.card_payment)
            }
        }
        // Simplifies to: not cash-only and either a valid token or a reselected type. Example:
        // both methods offered, no valid token, type reselected gives a visible link.
        txtChangePayment.visibleIf(!((isCash || !TempDataMgr.hasValidToken) && (isCash || !TempDataMgr.hasPaymentTypeReselected)))
        when (paymentMethod) {
            PaymentMethod.CASH -> {
                PaymentDialogFragment.selectedPayment = 4
                showAsCash()
            }
            PaymentMethod.CARD -> {
                showAsCard()
            }
        }
    }

    /**
     * Tells the presenter cash is selected and refreshes updateData once it finishes.
     */
    private fun showAsCash() {
        imgPaymentType.setImageResource(R.drawable.cash_payment)
        txtPaymentType.text = "Cash"
        presenter.selectPaymentMethod(PaymentMethod.CASH) {
            updateData()
        }
    }

    /**
     * With a nonce and either a valid token or a reselected type, the label becomes Drop-in's
     * "typeLabel (description)", the icon comes from the method type (or the default), and
     * ADD_PAYMENT_INFO is logged. Otherwise a default-payment token is fetched, which shows the
     * spinner.
     */
    private fun showAsCard() {
        imgPaymentType.setImageResource(R.drawable.card_payment)
        txtPaymentType.text = "Credit Card"
        if ((TempDataMgr.hasValidToken || TempDataMgr.hasPaymentTypeReselected) && selectedPaymentNonce != null) {
            if (dropInResult != null) {
                txtPaymentType.text = "${dropInResult!!.paymentMethodNonce?.typeLabel} (${dropInResult!!.paymentMethodNonce?.description})"
                imgPaymentType.setImageResource(dropInResult!!.paymentMethodType?.drawable ?: R.drawable.card_payment)
                FirebaseLoggingUtil.logEvent(this, FirebaseLoggingUtil.LogType.ADD_PAYMENT_INFO, TempDataMgr.getCustomerId())
            }
            txtChangePayment.visible()
            pbPaymentMethod.gone()
        } else {
            generateClientToken()
        }
    }

    /**
     * A complete card selection (CARD with both a nonce and a Drop-in result) is kept and only
     * redrawn; anything else clears the cart's nonce and the dialog index and reports cash to the
     * presenter.
     */
    override fun resetPaymentMethod() {
        pbPaymentMethod.gone()
        if (paymentMethod == PaymentMethod.CARD &&
            selectedPaymentNonce != null &&
            dropInResult != null) {
            updatePaymentMethodViews()
        } else {
            CartUtil.resetPaymentNonce()
            PaymentDialogFragment.selectedPayment = 0
            updatePaymentMethodViews()
            presenter.selectPaymentMethod(PaymentMethod.CASH) {
                updateData()
            }
        }

    }

    /**
     * Storing the list and rebuilding the address section also picks a selection and redraws the
     * markers.
     */
    override fun showAddresses(addresses: List<CustomerAddress>) {
        this.addresses = addresses
        updateAddressView()
    }

    override fun updateASAP(show: Boolean, estTime: String) {
        // Only the date label is redrawn.
        updateSelectedDateViews()
    }

    /**
     * First pass: a date with no times disables checkout, shows delivery-closed in red, hides the
     * change link and returns at once; each date with times re-enables the button. Then the list
     * is stored. With no current choice, ASAP is picked if the first slot is ASAP, else the first
     * date and its first time. With a choice, the same day must still offer the same time value;
     * otherwise a warning is shown and the first slot is used. Example: Saturday 18:00 missing
     * from the new list gives the warning and the fallback.
     */
    override fun updateDateList(dateList: OrderTimeList) {
        if (dateList.dates.isNotEmpty()) {
            for (list in dateList.dates) {
                if (list.time.isEmpty()) {
                    btnCheckout.isEnabled = false
                    btnCheckout.setBackgroundColor(Color.LTGRAY)
                    txtOrderDate.setText(R.string.delivery_closed)
                    txtOrderDate.setTextColor(Color.RED)
                    txtChangeTime.gone()
                    return
                } else {
                    btnCheckout.isEnabled = true
                    CurrentLocationMgr.setButtonTheme(btnCheckout)
                    txtOrderDate.setTextColor(Color.BLACK)
                    updateSelectedDateViews()

                }
            }
        }

        if (dateList.dates.isNotEmpty()) {
            txtChangeTime.visible()
            orderTimeList = dateList
            if (selectedDate == null || selectedTime == null) {
                if (dateList.dates.isNotEmpty() && dateList.dates.first().time.isNotEmpty()) {
                    if (dateList.dates.first().time.first().isASAP) {
                        selectAsap()
                    } else {
                        selectedDate = dateList.dates.first()
                        selectedTime = selectedDate!!.time.first()
                        updateSelectedDateViews()
                    }
                }else
                    updateSelectedDateViews()
            } else {
                var isValid = false
                for (data in dateList.dates) {
                    if (selectedDate!!.day == data.day) {
                        for (time in data.time) {
                            if (time.value == selectedTime!!.value) {
                                isValid = true
                            }
                        }
                    }
                }
                if (!isValid) {
                    showMessage(R.string.previous_time_err)
                    // The first pass returned early for any date without times, so the first date
                    // here always has a first time.
                    selectedDate = dateList.dates.first()
                    selectedTime = selectedDate!!.time.first()
                    updateSelectedDateViews()
                }
            }
            isFirstLoad = false

        }
    }


    /**
     * Applies location branding to the background, the logo and the loader text.
     */
    override fun updateTheme() {
        CurrentLocationMgr.setMainBackground(this, imgBackground)
        CurrentLocationMgr.setLogoImage(this, imgLogo)
        CurrentLocationMgr.setTextViewTheme(txtLoadingState)
    }

    override fun showLoadingScreen(message: String) {
        // While this overlay is visible, onBackPressed refuses to close the screen.
        paymentLoader.visible()
        txtLoadingState.text = message
    }

    override fun showLoadingIndicator() {
    }

    override fun hideLoadingScreen() {
        paymentLoader.gone()
    }

    override fun updateAddressRetry(show: Boolean) {
        // Pickup never shows the address retry, since the store's address is used; hiding it still
        // applies.
        if (PickupDeliveryFragment.isPickup() && show)
            return
        txtRetryAddress.visibleIf(show)
    }

    override fun updateTimeRetry(show: Boolean) {
        // In both cases the change-time link and the spinner are removed; only the retry link
        // follows show.
        txtRetryTime.visibleIf(show)
        txtChangeTime.gone()
        hideTimeLoader()
    }

    override fun showTimeLoader() {
        // The date label is hidden only when there is no time to show yet.
        if (selectedTime == null)
            txtOrderDate.gone()
        pbTimeLoader?.visible()
    }

    override fun hideTimeLoader() {
        pbTimeLoader?.gone()
    }

    override fun showNoAddressAvailable() {
        // Delivery hides the address and shows the add-address prompt, whose click opens
        // AddressDetailsActivity; pickup keeps the store address visible.
        if (!PickupDeliveryFragment.isPickup()) {
            hideAddressLoader()
            viewAddress.gone()
            txtNoAddress.visible()
        } else {
            viewAddress.visible()
            txtNoAddress.gone()
        }
    }

    override fun showAddressLoader() {
        // Only delivery shows the address spinner; pickup keeps the store address in view.
        if (!PickupDeliveryFragment.isPickup()) {
            viewAddress.gone()
            pbAddressLoader?.visible()
        }
    }

    override fun hideAddressLoader() {
        pbAddressLoader?.gone()
    }

    override fun getPresenter(): BaseContract.Presenter {
        return presenter
    }

    override fun onItemDelete(cartId: String?, isFreeDeal: Boolean?) {
        // Items that a deal's or promo's minimum depends on ask for confirmation first; free deal
        // items can't be deleted; others go straight to the presenter. A null id is checked as ""
        // but passed on as null.
        if (CartUtil.hasDealToRemove(cartId ?: "")) {
            AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.deal_min_message)
                .setPositiveButton(R.string.continue_text) { _, _ ->
                    presenter.deleteItem(cartId)
                }
                .setNegativeButton(R.string.cancel, null).create().show()
        } else if (CartUtil.hasPromoItemToDelete(cartId ?: "")) {
            AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.promo_min_message)
                .setPositiveButton(R.string.continue_text) { _, _ ->
                    presenter.deleteItem(cartId)
                }
                .setNegativeButton(R.string.cancel, null).create().show()
        } else if (isFreeDeal == true) {
            AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("You are not allowed to delete this free deal item.")
                .setPositiveButton(R.string.ok, null).setCancelable(false).show()
        } else {
            presenter.deleteItem(cartId)
        }
    }

    /**
     * Zoom controls are turned off, the camera centres once tiles load, and markers are drawn now
     * in case address or store data arrived first.
     */
    override fun onMapReady(map: GoogleMap?) {
        googleMap = map
        googleMap?.uiSettings?.isZoomControlsEnabled = false
        googleMap?.setOnMapLoadedCallback {
            updateMapZoom()
        }

        redrawMarkers()


    }

    /**
     * Centres at zoom 15 on the current marker, or on 0,0 when there is no marker.
     */
    private fun updateMapZoom() {try {
        googleMap?.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                LatLng(
                    currentMarker?.position?.latitude ?: 0.0, currentMarker?.position?.longitude ?: 0.0
                ), 15f
            )
        )
    }catch (e: Exception){}}


    /**
     * Replaces the marker with the store's (pickup) or the selected address's (delivery).
     * drawMarker returns null without a map, without coordinates or for exactly 0,0, and the
     * presenter's geocoding then reaches drawMarkerFromGoogle.
     */
    private fun redrawMarkers() {
        val currentLocation = CurrentLocationMgr.getCurrentLocation()
        currentMarker?.remove()
        currentMarker = if (PickupDeliveryFragment.isPickup()){
            drawStoreMarker()
        } else drawAddressMarker()
        // Without a usable position, ask the presenter to geocode the address
        if (currentMarker?.position == null || currentMarker?.position!!.latitude == 0.0 && currentMarker?.position!!.longitude == 0.0) {
                if (PickupDeliveryFragment.isPickup().not()) {
                    addresses?.let {
                        if (it.isNotEmpty()) {
                            if (selectedAddressId == null) {
                                selectedAddressId = addresses!![0].details_id
                            }
                            presenter.getGoogleLatLng(
                                addresses!!.firstOrNull { it.details_id == selectedAddressId }?.completeAddress()!!,
                                PickupDeliveryFragment.isPickup()
                            )
                        }
                    }
                } else {
                    presenter.getGoogleLatLng(currentLocation?.completeAddress!!, PickupDeliveryFragment.isPickup())
                }
            }
            updateMapZoom()

    }


    /**
     * Geocoding callback: a store marker uses the store's name and address, and any other marker
     * is labelled "Home". The marker is replaced and the camera recentred.
     */
    override fun drawMarkerFromGoogle(googleLatLng: GoogleLatLng, isStore: Boolean) {
        val title: String?
        val snippet: String?
        val icon: Int
        val currentLocation = CurrentLocationMgr.getCurrentLocation()
        if (isStore) {
            title = currentLocation?.storeName!!
            snippet = currentLocation.completeAddress
            icon = R.drawable.ic_store
        } else {
            title = "Home"
            snippet = "Home Address"
            icon = R.drawable.ic_your_address
        }

        currentMarker?.remove()
        currentMarker = drawMarker(LatLng(googleLatLng.lat, googleLatLng.lng), title, snippet, icon)
        updateMapZoom()
    }

    /**
     * Also sets selectedAddressId to the first address when unset. Returns null with no addresses,
     * or when the id matches nothing, because the position is then null.
     */
    private fun drawAddressMarker(): Marker? {
        return addresses?.let {
            if (it.isNotEmpty()) {
                if (selectedAddressId == null) {
                    selectedAddressId = addresses!![0].details_id
                }
                val address = addresses!!.firstOrNull { it.details_id == selectedAddressId }
                drawMarker(address?.latLng, "Home", "Home Address", R.drawable.ic_your_address)
            } else {
                null
            }
        }

    }

    /**
     * Uses the current location's coordinates, name and address for the store marker.
     */
    private fun drawStoreMarker(): Marker? {
        val currentLocation = CurrentLocationMgr.getCurrentLocation()
        return drawMarker(currentLocation?.latLng, currentLocation?.storeName, currentLocation?.completeAddress,
            R.drawable.ic_store
        )
    }

    /**
     * Scales the drawable to 70×70 pixels without filtering; the resource has to be a bitmap
     * drawable for the cast to hold.
     */
    private fun buildBitmap(bitmapResource: Int): BitmapDescriptor {
        var bitmap = (resources.getDrawable(bitmapResource) as BitmapDrawable).bitmap

        bitmap = Bitmap.createScaledBitmap(
            bitmap, 70, 70,
            false
        )

        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }


    /**
     * Treats exactly 0,0 as a missing position and returns null, which redrawMarkers takes as the
     * cue to geocode; the snippet is set only when given, and null is also returned while the map
     * isn't ready.
     */
    private fun drawMarker(position: LatLng?, title: String?, snippet: String?, bitmapResource: Int): Marker? {
        return if (position == null || position.latitude == 0.0 && position.longitude == 0.0) {
            null
        } else {
            val bitmap = buildBitmap(bitmapResource)
            val markerOptions = MarkerOptions().position(position).title(title)
                .icon(bitmap)
            if (snippet != null) {
                markerOptions.snippet(snippet)
            }
            googleMap?.addMarker(markerOptions)
        }
    }


    /**
     * Writes the number onto the in-memory current customer and asks the presenter to save that
     * customer; without a current customer only the Crashlytics log happens.
     */
    override fun updatePhoneNumber(phoneNumber: String?) {
        OOApplication.logToCrashlytics(TAG, "Updating Phone Number: $phoneNumber")
        TempDataMgr.getCurrentCustomer()?.phoneNumber = phoneNumber
        TempDataMgr.getCurrentCustomer()?.let { presenter.savePhoneNumber(it) }
    }

    override fun showConfirmationSuccess() {
        val dialogBuilderSuccess = AlertDialog.Builder(this)
        @SuppressLint("InflateParams") val dialogViewSuccess = inflater.inflate(R.layout.custom_dialog_success, null)
        dialogBuilderSuccess.setView(dialogViewSuccess)
        dialogBuilderSuccess.create()
        val alert = dialogBuilderSuccess.show()

        // OK closes the success dialog and reloads the cart and payment views.
        dialogViewSuccess.findViewById<View>(R.id.btnOK).setOnClickListener {
            alert.dismiss()
            reloadData()
        }
    }

    /**
     * A zero-total order records cash as its method with a "not required" label; the change link
     * is made invisible, so it keeps its layout space.
     */
    private fun setupNoPayment(){
        imgPaymentType.setImageResource(R.drawable.cash_payment)
        txtChangePayment.invisible()
        txtPaymentType.text = "Payment is not required."
        paymentMethod = PaymentMethod.CASH
        presenter.selectPaymentMethod(PaymentMethod.CASH) {
            updateCart()
        }
    }

    /**
     * Starts a cart validation whose errors appear as messages, but redraws straight away from the
     * current cart without waiting for it. The list shows parentedItemsWithHalfHalf, and the total
     * comes from CartUtil.getTotalPriceForView.
     */
    private fun updateCart(){
        CartUtil.validateCart(object : CartUtil.CartCallback{
            override fun onSuccess() {
            }

            override fun onError(error: String) {
                hideLoadingIndicator()
                showMessage(error)
            }
        })
        val cart = CartUtil.getCart()
        txtEmptyCart.visibleIf(cart.cart_array.items.isEmpty())
        if (cartAdapter == null) {
            cartAdapter = CartItemAdapter(cart.cart_array.parentedItemsWithHalfHalf,this)
            rvCart.adapter = cartAdapter
        } else {
            cartAdapter?.setItems(cart.cart_array.parentedItemsWithHalfHalf)
            cartAdapter?.notifyDataSetChanged()
        }
        txtDeliveryFee.text = "$" + cart.delivery_fee
        txtOrderTotal.text = CartUtil.getTotalPriceForView()
    }

    /**
     * apiString is the payment-type text continueProcessOrder sends to the presenter: "credit
     * card" for CARD, "cash" for CASH.
     */
    enum class PaymentMethod(var apiString: String) {
        CARD("credit card"),
        CASH("cash")
    }
}
