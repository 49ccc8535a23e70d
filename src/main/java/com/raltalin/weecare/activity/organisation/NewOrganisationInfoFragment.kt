/*
 * Collects the first step of the wizard: organisation name, address and phone number, with a
 * country code picker linked to the phone field. The continue button stays disabled until all
 * three fields hold more than one character. checkData re-evaluates this on every text change and
 * on each resume. On click, the picker's code and the typed number are joined with all spaces
 * removed, and the result is passed with name and address to NewOrganisationActivity.saveStep1.
 */
package com.raltalin.weecare.activity.organisation

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView

class NewOrganisationInfoFragment : WEFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_new_organisation_info, container, false)
        // Makes the three field labels bold.
        view.findViewById<WETextView>(R.id.organisation_name).typeface = Fonts.boldFont;
        view.findViewById<WETextView>(R.id.organisation_address).typeface = Fonts.boldFont;
        view.findViewById<WETextView>(R.id.organisation_phone).typeface = Fonts.boldFont;

        // Link the country code picker to the phone input
        val cpp = view.findViewById<CountryCodePicker>(R.id.phone_code_picker)
        val phoneNumberTextView = view.findViewById<WETextInputEditText>(R.id.phone_value)
        cpp.registerPhoneNumberTextView(phoneNumberTextView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Once per view, so the text watchers are not added again on every resume.
        setListener()
    }

    override fun onResume() {
        super.onResume()

        // The button state matches any text already present when this step is shown again.
        checkData()
    }

    private fun setListener() {
        // This fragment only works inside NewOrganisationActivity; any other host throws
        // ClassCastException here.
        val activity = activity as NewOrganisationActivity

        // The fields are read when the button is clicked, not when the listener is set, so the
        // latest text is sent.
        this.requireView().findViewById<WEButton>(R.id.step1_btn)?.setOnClickListener(View.OnClickListener {
            val name = this.requireView().findViewById<WETextInputEditText>(R.id.name_value)?.text.toString()
            val address = this.requireView().findViewById<WETextInputEditText>(R.id.address_value)?.text.toString()
            val phone = this.requireView().findViewById<WETextInputEditText>(R.id.phone_value)?.text.toString()

            // The code includes the plus sign, as in "+39".
            val phoneCode = this.requireView().findViewById<CountryCodePicker>(R.id.phone_code_picker).selectedCountryCodeWithPlus.toString()

            // Removes every space, including the separator just added; for example "+39" and "02
            // 1234" become "+39021234".
            val usersPhone =  (phoneCode + " " + phone).replace(" ", "")

            activity.saveStep1(name, address, usersPhone)
        })

        // The three watchers are identical; any edit to any field re-evaluates all three fields
        // together.
        this.requireView().findViewById<WETextInputEditText>(R.id.name_value)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        this.requireView().findViewById<WETextInputEditText>(R.id.address_value)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        this.requireView().findViewById<WETextInputEditText>(R.id.phone_value)?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                checkData()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * The button is disabled first and enabled only if every check passes, so one short field
     * leaves it disabled. The test is length greater than one, so "A" blocks and "Al" passes.
     * Spaces count as characters, so two spaces also pass.
     */
    private fun checkData() {
        this.requireView().findViewById<WEButton>(R.id.step1_btn).disableButton()
        if (this.requireView().findViewById<WETextInputEditText>(R.id.address_value)?.text.toString().length > 1 &&
                this.requireView().findViewById<WETextInputEditText>(R.id.name_value)?.text.toString().length > 1 &&
                this.requireView().findViewById<WETextInputEditText>(R.id.phone_value)?.text.toString().length > 1) {
            this.requireView().findViewById<WEButton>(R.id.step1_btn).enableButton()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): NewOrganisationInfoFragment {
            return NewOrganisationInfoFragment()
        }
    }
}
