/*
 * Declares the ordering server's REST endpoints as Retrofit calls, each path resolved against
 * ApiClient's base URL. Customer calls carry the customer id in the path. Cart validation, promo
 * checking and order placing share the CartRequest body, and the first two answer with a
 * recalculated Cart. Nothing runs here: callers start each call with the enqueue extension, which
 * delivers the body or the error text.
 */
package store.dpos.com.v2.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import store.dpos.com.v2.model.Store
import store.dpos.com.v2.model.cart.Cart
import store.dpos.com.v2.model.cart.CartRequest
import store.dpos.com.v2.model.customer.Customer
import store.dpos.com.v2.model.customer.CustomerAddress
import store.dpos.com.v2.model.googlemap.GoogleLatLng
import store.dpos.com.v2.model.menu.MenuResponse
import store.dpos.com.v2.model.menu.OOMenuItem
import store.dpos.com.v2.model.ordertime.OrderTimeList

// Errors come back as a non-2xx status with {"error": message}
interface OrderingApi {
    @GET("store") fun getStore(): Call<Store>
    @GET("menu") fun getMenu(): Call<MenuResponse>
    @GET("customers/{id}") fun getCustomer(@Path("id") id: String): Call<Customer>
    @GET("customers/{id}/addresses") fun getAddresses(@Path("id") id: String): Call<List<CustomerAddress>>
    /**
     * Answers with the stored address; its details_id is the id that AddressDetailsActivity hands
     * to checkout.
     */
    @POST("customers/{id}/addresses") fun addAddress(@Path("id") id: String, @Body address: CustomerAddress): Call<CustomerAddress>
    @POST("customers/{id}/phone") fun savePhone(@Path("id") id: String, @Body customer: Customer): Call<Customer>
    // type: "pickup" or "delivery"
    @GET("order-times") fun getOrderTimes(@Query("type") type: String): Call<OrderTimeList>
    // {"delivery_fee": "5.00"}
    @GET("delivery-fee") fun getDeliveryFee(@Query("street") street: String, @Query("suburb") suburb: String): Call<Map<String, String>>
    @POST("cart/validate") fun validateCart(@Body request: CartRequest): Call<Cart>
    @POST("promo") fun checkPromo(@Body request: CartRequest): Call<Cart>
    /**
     * The deal comes back as a menu item, so CartUtil.addItem takes it like any other item.
     */
    @GET("deals/{plu}") fun getDeal(@Path("plu") plu: String): Call<OOMenuItem>
    // {"token": ...}
    @GET("client-token") fun getClientToken(): Call<Map<String, String>>
    // {"order_id": ...}
    @POST("orders") fun placeOrder(@Body request: CartRequest): Call<Map<String, String>>
    /**
     * Takes the one-line text from CustomerAddress.completeAddress and answers with its
     * coordinates.
     */
    @GET("geocode") fun geocode(@Query("address") address: String): Call<GoogleLatLng>
}
