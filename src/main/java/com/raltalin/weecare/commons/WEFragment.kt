package com.raltalin.weecare.commons

import android.view.View
import androidx.fragment.app.Fragment

abstract class WEFragment : Fragment(), View.OnClickListener {
    // Listener interface
    interface FragmentListener

    // Public members
    var listener: FragmentListener? = null

    /**
     * OnClick listener override.
     * @param view View, caller view.
     */
    override fun onClick(view: View?) {
        // Override this method to implement OnClick events
    }
}
