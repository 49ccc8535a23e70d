/*
 * Supplies the registration step for choosing a password, with a repeat field, and sets both
 * titles in bold.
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

class Register4Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated unattached; the fragment manager adds the view.
        val view = inflater.inflate(R.layout.fragment_register_4, container, false)
        // Only the two titles are bolded; the input fields keep their default font.
        view.findViewById<WETextView>(R.id.password_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.repeat_password_title).typeface = Fonts.boldFont
        return view
    }

}
