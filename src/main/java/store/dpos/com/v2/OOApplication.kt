/*
 * Starts the app. onCreate first sets up the Facebook SDK, then hands ApiClient the application
 * context, and only then builds the Dagger graph and injects the dispatcher that Dagger's Android
 * support uses when activities and fragments inject themselves.
 */
package store.dpos.com.v2

import android.app.Application

import com.facebook.FacebookSdk
import com.google.firebase.crashlytics.FirebaseCrashlytics

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector

import javax.inject.Inject

import store.dpos.com.v2.api.ApiClient
import store.dpos.com.v2.di.DaggerAppComponent

class OOApplication : Application(), HasAndroidInjector {
    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    override fun onCreate() {
        super.onCreate()
        FacebookSdk.sdkInitialize(this)
        ApiClient.init(this)
        DaggerAppComponent.factory().create(this).inject(this)
    }

    override fun androidInjector(): AndroidInjector<Any> = androidInjector

    companion object {
        /**
         * Writes the message to the Crashlytics log as "tag: message".
         */
        fun logToCrashlytics(tag: String, message: String) {
            FirebaseCrashlytics.getInstance().log("$tag: $message")
        }
    }
}
