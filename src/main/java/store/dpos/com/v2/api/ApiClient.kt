/*
 * Gives the app one Retrofit OrderingApi bound to the current base URL. init must run first,
 * because baseUrl reads the default shared preferences through the stored context. The api getter
 * compares the saved URL with the one the cached instance was built for, and it builds a new
 * instance only when they differ. The enqueue extension turns Retrofit's callback into two
 * lambdas.
 */
package store.dpos.com.v2.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import store.dpos.com.BuildConfig

object ApiClient {
    lateinit var context: Context
    private var built: Pair<String, OrderingApi>? = null

    fun init(ctx: Context) {
        context = ctx.applicationContext
    }

    /**
     * A "base_url" preference, when set, overrides the build's BASE_URL.
     */
    val baseUrl get() = PreferenceManager.getDefaultSharedPreferences(context).getString("base_url", null) ?: BuildConfig.BASE_URL

    // rebuilt when the "base_url" setting changes
    val api: OrderingApi
        get() {
            val url = baseUrl
            built?.let { if (it.first == url) return it.second }
            return Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build().create(OrderingApi::class.java).also { built = url to it }
        }
}

// answers on the main thread: the body, or the server's "error" text / the failure's message
fun <T> Call<T>.enqueue(onError: (String) -> Unit, onSuccess: (T) -> Unit) = enqueue(object : Callback<T> {
    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) onSuccess(response.body()!!)
        else onError(try { Gson().fromJson(response.errorBody()!!.string(), Map::class.java)["error"] as String } catch (e: Exception) { "Error ${response.code()}" })
    }

    override fun onFailure(call: Call<T>, t: Throwable) = onError(t.message ?: t.toString())
})
