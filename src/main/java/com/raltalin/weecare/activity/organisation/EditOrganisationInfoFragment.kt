/*
 * Lets the user edit an organisation's name, address and phone inside EditOrganisationActivity.
 * newInstance stores the organisation in the fragment arguments, and onCreate reads a copy back.
 * onViewCreated fills the form and then attaches watchers, which write each edit into that copy
 * and set isModified. The save button passes the copy to the activity's saveChange. checkChange
 * lets the activity ask about unsaved edits before the form is closed.
 */
package com.raltalin.weecare.activity.organisation

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView

class EditOrganisationInfoFragment : WEFragment() {

    /**
     * Set by any field edit after loading. Cleared by the save button or the dialog's save choice,
     * and read by checkChange.
     */
    var isModified = false
    /**
     * Assigned only in onCreate when arguments exist, so the fragment must be built through
     * newInstance; otherwise reading it in setValue throws.
     */
    lateinit var organisation : Organisation

    companion object {
        @JvmStatic
        fun newInstance(organisation: Organisation): EditOrganisationInfoFragment {
            val frag = EditOrganisationInfoFragment()
            val args = Bundle()
            // The key must match the one onCreate reads.
            args.putSerializable("organisation", organisation)
            frag.arguments = args
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The form edits its own copy, so changes the user discards leave the activity's
            // organisation as it was.
            organisation = (it.getSerializable("organisation") as Organisation).copy()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        val view = inflater.inflate(R.layout.fragment_new_organisation_info, container, false)

        view.findViewById<WETextView>(R.id.organisation_name).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.organisation_address).typeface = Fonts.boldFont
        view.findViewById<WETextView>(R.id.organisation_phone).typeface = Fonts.boldFont

        // With the picker hidden, the phone is kept exactly as typed in phone_value.
        view.findViewById<CountryCodePicker>(R.id.phone_code_picker).visibility = View.GONE

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fields are filled before the watchers are attached, once per view, so loading the saved
        // values does not set isModified, and a later resume attaches no second watcher.
        setValue()
        setListener()

    }

    private fun setListener() {
        // The host must be EditOrganisationActivity, or this cast throws ClassCastException.
        val activity = activity as EditOrganisationActivity
        // The flag is cleared before saveChange, so a later checkChange shows no dialog.
        requireView().findViewById<WEButton>(R.id.step1_btn).setOnClickListener { isModified = false; activity.saveChange(organisation) }


        requireView().findViewById<WETextInputEditText>(R.id.name_value).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                // Any change marks the form dirty, even one that is undone: typing "x" and
                // deleting it leaves isModified true.
                isModified = true
                // The copy is updated on every change, so it is current whenever save is pressed.
                organisation.name = requireView().findViewById<WETextInputEditText>(R.id.name_value).text.toString()
            }
        })

        requireView().findViewById<WETextInputEditText>(R.id.address_value).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                isModified = true
                organisation.address = requireView().findViewById<WETextInputEditText>(R.id.address_value).text.toString()
            }
        })

        requireView().findViewById<WETextInputEditText>(R.id.phone_value).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                isModified = true
                organisation.phone = requireView().findViewById<WETextInputEditText>(R.id.phone_value).text.toString()
            }
        })
    }


    private fun setValue() {
        requireView().findViewById<WETextInputEditText>(R.id.name_value).setText(organisation.name)
        requireView().findViewById<WETextInputEditText>(R.id.address_value).setText(organisation.address)
        requireView().findViewById<WETextInputEditText>(R.id.phone_value).setText(organisation.phone)
    }

    /**
     * Returns the flag as it stood when called. The dialog does not block, so true comes back
     * before the user chooses, and the choice is handled later in the button callbacks.
     */
    fun checkChange(): Boolean {

        val activity = activity as EditOrganisationActivity
        if (isModified){

            AlertDialog.Builder(context).setMessage(getString(R.string.alert_save))
                .setPositiveButton(R.string.generic_save) { di, _ ->
                    di.dismiss()
                    activity.saveChange(organisation)
                    // After saving, the form counts as clean again.
                    isModified = false

                }
                .setNegativeButton(R.string.generic_no) { di, _ ->
                    di.dismiss()
                    // Discarding hides the container and pops the fragment; the edited copy is
                    // dropped unsaved.
                    activity.findViewById<FrameLayout>(R.id.edit_organisation_ll).visibility = View.GONE
                    activity.popFragment(activity.findViewById<FrameLayout>(R.id.edit_organisation_ll))
                }
                .show()

        }
        return isModified
    }

}
