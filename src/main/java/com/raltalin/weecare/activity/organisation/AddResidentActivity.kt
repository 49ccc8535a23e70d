/*
 * Lets an organisation member invite someone by email or SMS, with a role chosen from radio
 * buttons or fixed to visitor. A send button checks its field, sets inviteByMail, shows the
 * loading overlay and asks OrganisationHandler for an invite, passing a weak reference to this
 * activity. When the invite comes back, onCreateInvite turns its code into a Firebase short
 * dynamic link. onLinkCreated then hides the overlay and, based on inviteByMail, opens a mail
 * chooser or an SMS app. When that app returns, onActivityResult shows the sent confirmation.
 */
package com.raltalin.weecare.activity.organisation

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.utility.CustomTypefaceSpan

import java.lang.ref.WeakReference

/**
 * Implements both callback interfaces, so invite results from OrganisationHandler and link results
 * from createDynamicLink both come back to this instance.
 */
class AddResidentActivity: WEActivity(), OrganisationHandler.MemberInviteInfo, LinkListener {

    companion object {
        /**
         * Request codes that let onActivityResult recognise a return from the mail chooser or the
         * SMS app.
         */
        private const val requestSendEmail = 120
        private const val requestSendSms = 110
    }

    // 0 = admin, 1 = receptionist, 2 = resident, 3 = visitor
    private var idRole = 2
    /**
     * Singleton read for the sender's role, its id sent with each invite request, and its name put
     * in the invite text.
     */
    private lateinit var organisation: Organisation
    /**
     * Set by a send button before the invite request and read later in onLinkCreated to pick the
     * channel, so it must be set before the request goes out.
     */
    private var inviteByMail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupActivity(R.layout.activity_add_resident, R.string.new_resident, true)
        val radio = findViewById<RadioButton>(R.id.radio_resident)
        radio.isChecked = true

        // Extra "type" equal to 1 opens visitor mode, which hides the role choice and fixes idRole
        // to 3; a missing extra defaults to 0 and keeps the resident default of 2.
        if (intent != null && intent.getIntExtra("type", 0) == 1) {
            supportActionBar?.setTitle(getString(R.string.new_visitor))
            val radioGroup = findViewById<RadioGroup>(R.id.role_radio_group)
            radioGroup?.visibility = View.GONE
            val roleText = findViewById<WETextView>(R.id.role_tx)
            roleText?.visibility = View.GONE

            idRole = 3
        }

        organisation = Organisation.getInstance()

        findViewById<WETextView>(R.id.role_tx)?.apply {
            typeface = Fonts.boldFont
        }
        findViewById<WETextView>(R.id.email_tx)?.apply {
            typeface = Fonts.boldFont
        }
        findViewById<WETextView>(R.id.mobile_tx)?.apply {
            typeface = Fonts.boldFont
        }

        val countryCodePicker = findViewById<CountryCodePicker>(R.id.phone_code_picker)
        // Binds the picker to the SMS field, so the country code chosen there applies to the typed
        // number.
        countryCodePicker.registerPhoneNumberTextView(findViewById<WETextInputEditText>(R.id.sms_input_value))

        setValue()
        // Listeners are attached after the resident radio was checked earlier in onCreate, so that
        // check does not fire one and reset idRole from 3 back to 2 in visitor mode.
        setListener()
    }

    private fun setValue() {
        setRoleLabel(findViewById(R.id.radio_visitor), R.string.generic_visitor, R.string.visitor_explanation)
        setRoleLabel(findViewById(R.id.radio_resident), R.string.generic_resident, R.string.resident_explanation)
        setRoleLabel(findViewById(R.id.radio_receptionist), R.string.generic_receptionist, R.string.receptionist_explanation)
        setRoleLabel(findViewById(R.id.radio_admin), R.string.generic_admin, R.string.admin_explanation)

        // A receptionist sees the admin choice greyed out at half opacity and cannot select it.
        if (organisation.role == Organisation.Role.RECEPTIONIST) {
            findViewById<RadioButton>(R.id.radio_admin)?.apply {
                isClickable = false
                isEnabled = false
                alpha = 0.5f
            }
        }
    }

    /**
     * Builds a two-line label: the title in bold at 1.2 times the size, then the description in
     * the regular font on a new line.
     */
    private fun setRoleLabel(radioBtn: RadioButton, title: Int, description: Int) {
        val titleSpan = SpannableString(getString(title))
        titleSpan.setSpan(
                CustomTypefaceSpan("", Fonts.boldFont),
                0,
                titleSpan.length,
                0
        )
        titleSpan.setSpan(RelativeSizeSpan(1.2f), 0, titleSpan.length, 0)

        val descriptionSpan = SpannableString(getString(description))
        descriptionSpan.setSpan(
                CustomTypefaceSpan("", Fonts.regularFont),
                0,
                descriptionSpan.length,
                0
        )

        radioBtn.text = TextUtils.concat(titleSpan, "\n", descriptionSpan)
    }

    private fun setListener() {
        // Each radio sets idRole only when it becomes checked: resident 2, admin 0, receptionist
        // 1, visitor 3.
        findViewById<RadioButton>(R.id.radio_resident)?.apply {
            setOnCheckedChangeListener { _, isChecked -> if (isChecked) idRole = 2 }
        }

        findViewById<RadioButton>(R.id.radio_admin)?.apply {
            setOnCheckedChangeListener { _, isChecked -> if (isChecked) idRole = 0 }
        }

        findViewById<RadioButton>(R.id.radio_receptionist)?.apply {
            setOnCheckedChangeListener { _, isChecked -> if (isChecked) idRole = 1 }
        }

        findViewById<RadioButton>(R.id.radio_visitor)?.apply {
            setOnCheckedChangeListener { _, isChecked -> if (isChecked) idRole = 3 }
        }

        findViewById<WEButton>(R.id.send_email_btn)?.apply {
            setOnClickListener {
                // The empty check runs on the raw text, so text of only spaces passes it and then
                // fails or passes on validateEmail of the trimmed value.
                if (this@AddResidentActivity.findViewById<WETextInputEditText>(R.id.email_input_value).text.toString().isNotEmpty()) {
                    if (WEUtils.validateEmail(this@AddResidentActivity.findViewById<WETextInputEditText>(R.id.email_input_value).text.toString().trim())) {
                        // The overlay stays visible until onLinkCreated hides it, on success or on
                        // failure.
                        this@AddResidentActivity.findViewById<ConstraintLayout>(R.id.loading_ll).visibility = View.VISIBLE
                        inviteByMail = true
                        OrganisationHandler.createOrganisationInvite(WeakReference(this@AddResidentActivity), AuthenticationHandler.getUserId(), organisation.id, idRole)
                    } else {
                        Toast.makeText(
                                this@AddResidentActivity,
                                R.string.malformed_email,
                                Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    Toast.makeText(
                            this@AddResidentActivity,
                            R.string.generic_empty_fields,
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        findViewById<WEButton>(R.id.send_sms_btn)?.apply {
            setOnClickListener {
                // Only emptiness is checked here; the number is joined with the picker's country
                // code later in onLinkCreated.
                if (this@AddResidentActivity.findViewById<WETextInputEditText>(R.id.sms_input_value).text.toString().isNotEmpty()) {
                    inviteByMail = false
                    this@AddResidentActivity.findViewById<ConstraintLayout>(R.id.loading_ll).visibility = View.VISIBLE
                    OrganisationHandler.createOrganisationInvite(WeakReference(this@AddResidentActivity), AuthenticationHandler.getUserId(), organisation.id, idRole)
                } else {
                    Toast.makeText(
                            this@AddResidentActivity,
                            R.string.generic_empty_fields,
                            Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        findViewById<WEButton>(R.id.continue_btn)?.apply {
            // Leaves the screen without sending anything further.
            setOnClickListener { finish() }
        }
    }

    /**
     * Requests a short link whose target carries the invite code as a query parameter, for the app
     * package with minimum version 7. On success the short link string goes to the listener; on
     * failure an empty string does, which onLinkCreated treats as an error. If the weak reference
     * has been cleared, the result is dropped.
     */
    private fun createDynamicLink(inviteCode: String, listener: WeakReference<LinkListener>) {
        val shortLinkTask = Firebase.dynamicLinks.shortLinkAsync {
            link = Uri.parse("https://links.example/invite?inviteCode=$inviteCode")
            domainUriPrefix = "https://links.example"
            androidParameters("com.raltalin.weecare") {
                minimumVersion = 7
            }
        }

        shortLinkTask.addOnSuccessListener { result ->
            listener.get()?.onLinkCreated(result.shortLink.toString())
        }.addOnFailureListener { _ ->
            listener.get()?.onLinkCreated("")
        }
    }

    override fun onQrPushSend(success: Boolean) {}

    /**
     * The link is built from the given inviteCode. A failed invite has no code and goes on as a
     * failed link.
     */
    override fun onCreateInvite(success: Boolean, inviteCode: String) {
        if (success) createDynamicLink(inviteCode, WeakReference(this@AddResidentActivity)) else onLinkCreated("")
    }

    override fun onUseInvite(success: Boolean) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not checked, so the confirmation appears whenever the mail chooser or the
        // SMS app returns, whether or not a message went out.
        if (requestCode == requestSendEmail || requestCode == requestSendSms) {
            findViewById<ConstraintLayout>(R.id.invitation_send_ll).visibility = View.VISIBLE
            findViewById<WETextView>(R.id.invitation_send_tx)?.typeface = Fonts.boldFont
        }
    }

    override fun onLinkCreated(link: String) {
        // Hidden first, so the overlay goes away on both the error path and the send path.
        findViewById<ConstraintLayout>(R.id.loading_ll).visibility = View.GONE
        // An empty link means the invite or its link failed: the error is shown and nothing is sent.
        if (link.isEmpty()) {
            Dialogs.genericErrorDialog(this).show()
            return
        }
        if (inviteByMail) {
            // A mailto URI carries the trimmed address; the subject and an HTML body are sent as
            // extras, and the user picks the mail app from a chooser.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.type = "text/html"
            intent.data = Uri.parse("mailto:" + findViewById<WETextInputEditText>(R.id.email_input_value).text.toString().trim())
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invite_subject))
            // invite_text is formatted with the organisation name and an anchor whose text and
            // target are both the short link.
            intent.putExtra(Intent.EXTRA_HTML_TEXT, getString(R.string.invite_text, organisation.name, "<a href = '$link'>$link</a>"))
            startActivityForResult(Intent.createChooser(intent, "Send email using..."), requestSendEmail)
        } else {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("smsto:")
            intent.type = "vnd.android-dir/mms-sms"
            // The picker's code includes the leading plus sign, for example "+44".
            val selectedCountryCode = findViewById<CountryCodePicker>(R.id.phone_code_picker).selectedCountryCodeWithPlus
            // All spaces are removed after joining: "+44" and "7700 900123" give "+44 7700
            // 900123", which becomes "+447700900123".
            val phoneNumber =  (selectedCountryCode + " " + findViewById<WETextInputEditText>(R.id.sms_input_value).text.toString().trim()).replace(" ", "")
            intent.putExtra("address", phoneNumber)
            // For SMS the same invite text gets the bare link, since the body is plain text rather
            // than HTML.
            intent.putExtra("sms_body", getString(R.string.invite_text, organisation.name, link))
            startActivityForResult(intent, requestSendSms)
        }
    }

    override fun onInviteInfo(success: Boolean, nameOrganisation: String) {}
}
