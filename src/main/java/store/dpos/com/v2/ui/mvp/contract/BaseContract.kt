package store.dpos.com.v2.ui.mvp.contract

/**
 * Base MVP pair: presenters attach, views initialise and apply themes.
 */
interface BaseContract {
    interface Presenter {
        fun attachView()
    }

    interface View {
        fun init()
        fun updateTheme()
    }
}
