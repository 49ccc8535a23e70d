/*
 * Supplies the password-recovery view, shown when forgot-password is tapped, and sets its email
 * hint in bold.
 */
package com.raltalin.weecare.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts

class Login3Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_3, container, false)
        // Looked up as a plain TextView, unlike the other login fragments, so any TextView
        // subclass in the layout works here.
        view.findViewById<TextView>(R.id.email_hint).typeface = Fonts.boldFont
        return view
    }

}
