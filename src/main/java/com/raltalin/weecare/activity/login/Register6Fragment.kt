/*
 * Inflates the last registration screen and sets the bold font on its registration-completed
 * title.
 */
package com.raltalin.weecare.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

class Register6Fragment : WEFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is not attached to the container here; the fragment manager adds the returned
        // view itself.
        val view = inflater.inflate(R.layout.fragment_register_6, container, false)
        val title = view.findViewById<WETextView>(R.id.registration_completed)
        title.typeface = Fonts.boldFont
        return view
    }
}
