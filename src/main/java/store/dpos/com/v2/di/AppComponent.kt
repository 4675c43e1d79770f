/*
 * Wires Dagger for the app. The Factory builds AppComponent from the OOApplication instance, which
 * makes that instance injectable, so AppModule can provide the default SharedPreferences.
 * ScreenModule generates an injector for the checkout activity and another for the web fragment.
 * Each screen's module binds the screen itself as its contract View and a presenter class as its
 * Presenter.
 */
package store.dpos.com.v2.di

import android.content.SharedPreferences
import android.preference.PreferenceManager

import dagger.Binds
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjector
import dagger.android.ContributesAndroidInjector
import dagger.android.support.AndroidSupportInjectionModule

import store.dpos.com.v2.OOApplication
import store.dpos.com.v2.ui.activity.NewCheckoutActivity
import store.dpos.com.v2.ui.fragment.WebFragment
import store.dpos.com.v2.ui.mvp.contract.NewCheckoutContract
import store.dpos.com.v2.ui.mvp.contract.WebContract
import store.dpos.com.v2.ui.mvp.presenter.NewCheckoutPresenter
import store.dpos.com.v2.ui.mvp.presenter.WebPresenter

@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class, ScreenModule::class])
interface AppComponent : AndroidInjector<OOApplication> {
    @Component.Factory
    interface Factory : AndroidInjector.Factory<OOApplication>
}

@Module
class AppModule {
    @Provides
    fun sharedPreferences(app: OOApplication): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)
}

@Module
abstract class ScreenModule {
    @ContributesAndroidInjector(modules = [CheckoutModule::class])
    abstract fun newCheckoutActivity(): NewCheckoutActivity

    @ContributesAndroidInjector(modules = [WebModule::class])
    abstract fun webFragment(): WebFragment
}

@Module
abstract class CheckoutModule {
    @Binds
    abstract fun view(activity: NewCheckoutActivity): NewCheckoutContract.View

    @Binds
    abstract fun presenter(presenter: NewCheckoutPresenter): NewCheckoutContract.Presenter
}

@Module
abstract class WebModule {
    @Binds
    abstract fun view(fragment: WebFragment): WebContract.View

    @Binds
    abstract fun presenter(presenter: WebPresenter): WebContract.Presenter
}
