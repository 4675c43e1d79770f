/*
 * Base for fragments with a presenter: once the view exists, it runs init and then updateTheme.
 */
package store.dpos.com.v2.ui.fragment

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

import store.dpos.com.v2.ui.activity.MainActivity
import store.dpos.com.v2.ui.interfaces.HasPresenter
import store.dpos.com.v2.ui.mvp.contract.BaseContract

abstract class BaseFragment : Fragment(), HasPresenter, BaseContract.View {
    /**
     * Null when detached or hosted elsewhere.
     */
    fun getMainActivity(): MainActivity? = activity as? MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
        updateTheme()
    }
}
