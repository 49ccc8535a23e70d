/*
 * Inflates the fifth registration screen and sets the bold font on its confirm-email title, its
 * verification-code title and its send-code-again text view, then returns the inflated view for
 * the fragment to use.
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

class Register5Fragment : WEFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false for attachToRoot leaves attaching the view to the container to the
        // fragment manager, as onCreateView requires.
        val view = inflater.inflate(R.layout.fragment_register_5, container, false)
        val title = view.findViewById<WETextView>(R.id.confirm_email_title)
        title.typeface = Fonts.boldFont
        val verificationCodeTitleTextView = view.findViewById<WETextView>(R.id.verification_code_title)
        verificationCodeTitleTextView.typeface = Fonts.boldFont
        val sendCodeAgainEditText: WETextView = view.findViewById(R.id.send_code_again_edit_text)
        sendCodeAgainEditText.typeface = Fonts.boldFont
        return view
    }
}
