/*
 * Supplies the view for the second login step, in which the user enters the verification code. Its
 * email hint and resend-code text are set in bold.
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

class Login2Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated unattached; the fragment manager places the view in the container.
        val view = inflater.inflate(R.layout.fragment_login_2, container, false)
        // Only the hint and resend labels get the bold face; the layout's other text keeps its
        // default font.
        view.findViewById<WETextView>(R.id.email_hint).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.send_code_again_edit_text).typeface = Fonts.boldFont
        return view
    }

}
