/*
 * Puts the map view that SupportMapFragment builds inside a FrameLayout and returns the wrapper as
 * the fragment's root, so the wrapper's dispatchTouchEvent sees each touch before the map does.
 */
package store.dpos.com.v2.ui.customview

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.google.android.gms.maps.SupportMapFragment

// Reports each touch going down on the map to the listener; the map still gets it.
class MySupportMapFragment : SupportMapFragment() {
    interface OnTouchListener {
        fun onTouch()
    }

    private var listener: OnTouchListener? = null

    /**
     * Read when a touch arrives, so it can be set at any time; touches before it is set reach no
     * one.
     */
    fun setListener(listener: OnTouchListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val map = super.onCreateView(inflater, container, savedInstanceState)
        return TouchWrapper(inflater.context).apply { addView(map) }
    }

    private inner class TouchWrapper(context: Context) : FrameLayout(context) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // Only ACTION_DOWN calls the listener, so a drag calls onTouch once, not once per
            // move; the map's own return value is passed back.
            if (event.action == MotionEvent.ACTION_DOWN) listener?.onTouch()
            return super.dispatchTouchEvent(event)
        }
    }
}
