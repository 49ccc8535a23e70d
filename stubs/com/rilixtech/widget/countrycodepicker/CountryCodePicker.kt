// Stand-in for com.rilixtech:ccp's CountryCodePicker (a view showing the selected calling code).
package com.rilixtech.widget.countrycodepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.i18n.phonenumbers.PhoneNumberUtil

/** Selects the device's region; the calling code comes from libphonenumber's metadata. */
class CountryCodePicker(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    private var phoneNumberTextView: TextView? = null

    val selectedCountryCodeWithPlus: String
        get() = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(resources.configuration.locales[0].country)

    init { text = selectedCountryCodeWithPlus }

    fun registerPhoneNumberTextView(textView: TextView) { phoneNumberTextView = textView }
}
