package store.dpos.com.v2.ui.interfaces

import store.dpos.com.v2.ui.mvp.contract.BaseContract

/**
 * Lets a screen hand out the presenter that drives it.
 */
interface HasPresenter {
    fun getPresenter(): BaseContract.Presenter
}
