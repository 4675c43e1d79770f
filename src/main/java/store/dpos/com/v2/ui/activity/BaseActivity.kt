/*
 * Base for screens: short toast messages, and at most one modal loading dialog at a time.
 */
package store.dpos.com.v2.ui.activity

import android.app.ProgressDialog

import androidx.appcompat.app.AppCompatActivity

import com.mcxiaoke.koi.ext.toast

abstract class BaseActivity : AppCompatActivity() {
    private var loadingDialog: ProgressDialog? = null

    fun showMessage(message: String) {
        toast(message)
    }

    fun showMessage(message: Int) {
        toast(message)
    }

    fun showLoadingIndicator(message: Int) {
        // Dismisses any dialog still showing first, so the earlier one is not left open.
        hideLoadingIndicator()
        loadingDialog = ProgressDialog.show(this, null, getString(message), true)
    }

    fun hideLoadingIndicator() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
