/*
 * Supplies the registration step for email and phone. It binds the phone number field to a country
 * code picker and sets the field titles in bold.
 */
package com.raltalin.weecare.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView

class Register2Fragment : WEFragment() {

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_register_2, container, false)
        // Registers the number field with the picker, so the picker works with whatever number is
        // typed there and the selected country code stays tied to that field.
        view.findViewById<CountryCodePicker>(R.id.phone_code_picker)
                .registerPhoneNumberTextView(view.findViewById<WETextInputEditText>(R.id.phone_number_edit_text))
        // The two titles are the only views set bold; the picker and the input fields keep their
        // own fonts.
        view.findViewById<WETextView>(R.id.email_title).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.phone_title).typeface = Fonts.boldFont
        return view
    }

}
