/*
 * Supplies the view for the first login step: an email and password form whose title labels and
 * forgot-password text are set in bold.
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

class Login1Fragment : WEFragment() {

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself; passing the container still gives the root its layout params.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_login_1, container, false)
        // Each lookup assumes the id exists in fragment_login_1 with a WETextView type, otherwise
        // the cast or null dereference fails while the fragment is being created.
        view.findViewById<WETextView>(R.id.email_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.password_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.forgot_password_edit_text).typeface = Fonts.boldFont
        return view
    }

}
