/*
 * Shows the email and phone number the user entered for review. Both values are read from the
 * fragment arguments under the keys defined in its companion, and the explanation and titles are
 * set in bold.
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

class Register3Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_register_3, container, false)
        // A missing arguments Bundle or key yields null, and the TextView then shows empty text
        // instead of failing.
        val email = arguments?.getString(EXTRA_REGISTRATION_EMAIL)
        val phone = arguments?.getString(EXTRA_REGISTRATION_PHONE)
        view.findViewById<WETextView>(R.id.email_text_view).text = email
        view.findViewById<WETextView>(R.id.phone_number_text_view).text = phone
        view.findViewById<WETextView>(R.id.explanation_edit_text).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.email_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.phone_title).typeface = Fonts.boldFont
        return view
    }

    /**
     * Keys the caller must use when filling the arguments Bundle before this fragment is added; a
     * mismatched key leaves the field blank.
     */
    companion object {
        const val EXTRA_REGISTRATION_EMAIL = "email"
        const val EXTRA_REGISTRATION_PHONE = "phone"
    }

}
