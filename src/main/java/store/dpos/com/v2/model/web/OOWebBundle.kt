/*
 * Parcelable pair of a web page type and optional extra text, used as WebFragment arguments.
 */
package store.dpos.com.v2.model.web

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import store.dpos.com.v2.ui.fragment.WebFragment

@Parcelize
class OOWebBundle(val type: WebFragment.Type, val extraData: String?) : Parcelable
