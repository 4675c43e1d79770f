/*
 * Shows each StoreStreet as "street, suburb" in the R.id.text1 TextView, both in the closed view
 * and in drop-down rows. The closed view is inflated here, while drop-down rows come from
 * ArrayAdapter and only get their text replaced.
 */
package store.dpos.com.v2.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import store.dpos.com.R
import store.dpos.com.v2.model.StoreStreet

class AccountStreetArrayAdapter<T>(var ctx: Context,
                                   var layoutResourceId: Int,
                                   var objects: List<StoreStreet>) : ArrayAdapter<StoreStreet>(ctx, layoutResourceId, objects) {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val street = objects[position]
        // attachToRoot is false so the parent AdapterView adds the view itself; a new view is
        // inflated on every call.
        val streetView = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false)
        val nameTextView = streetView.findViewById<TextView>(R.id.text1)
        // For street "1 Main St" and suburb "Carlton" this shows "1 Main St, Carlton".
        nameTextView.text = street.street + ", " + street.suburb

        return streetView
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base class builds or reuses the row from its drop-down layout; its default text is
        // then overwritten below.
        val spinnerView = super.getDropDownView(position, convertView, parent)

        val street = objects[position]

        val nameTextView = spinnerView.findViewById<TextView>(R.id.text1)
        nameTextView.text = street.street + ", " + street.suburb

        return spinnerView
    }

    private inner class StreetViewHolder {
        internal var textView: TextView? = null
    }
}
