/*
 * Shows one organisation member's details and lets the current user change that member's role,
 * accept or decline a pending join request, or remove the member. onCreate takes the member from
 * the intent, fills the screen at once or asks OrganisationHandler for fuller info, and separately
 * requests the joined date. Replies come back through the listener callbacks, which fill in the
 * views. The idRole field holds the role picked in the radio group and is what the save and delete
 * buttons send. A successful remove, role update or request callback closes the screen.
 */
package com.raltalin.weecare.activity.organisation

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.OrganisationHandler
import com.raltalin.weecare.utility.CustomTypefaceSpan
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Receives OrganisationHandler replies through the two listener interfaces; the handler is always
 * given a WeakReference to this activity, so a pending request does not keep it alive.
 */
class MemberActivity : WEActivity(), OrganisationHandler.MemberListenerInfo, OrganisationHandler.OrganisationRequestListener {

    /**
     * Set once in onCreate from the intent; the code after that dereferences it with !!, relying
     * on that assignment.
     */
    private var member: Member? = null
    /**
     * Numeric role id sent by the save and delete buttons. It starts at 0 and is overwritten by
     * setMemberInfo and by the radio listeners. setValue reads 0 to 3 as administrator,
     * receptionist, resident and visitor.
     */
    private var idRole: Int = 0
    /**
     * Shared instance supplying the organisation id for requests and the current user's own role
     * for setValue.
     */
    private lateinit var organisation: Organisation


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_member, R.string.generic_resident, true)
        // The extra must be present and must be a Member, or this non-null cast throws.
        member = intent?.getSerializableExtra("member") as Member
        organisation = Organisation.getInstance()
        // For a member named "Ana" with surname "Rossi", the title becomes "Ana Rossi".
        supportActionBar?.title = member?.name?.let { "$it " }  + member?.surname
        // Contact details may be missing from the passed member, so load them when needed
        if (member!!.email.isBlank() || member!!.mobileNumber.isBlank())
            OrganisationHandler.getMemberInfo(WeakReference(this),member!!)
        else
            setMemberInfo(member!!)
        // The reply is handled in onMemberJoinedDate, independently of the member-info request.
        OrganisationHandler.getJoinedDate(WeakReference(this), member!!.userId, organisation.id)
        findViewById<WETextView>(R.id.name).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.surname).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.email).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.phone).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.joined).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.role_tx).typeface = Fonts.boldFont

        // When setMemberInfo ran just above, idRole already holds the member's role here. When the
        // info is still being fetched, idRole is still 0, so the administrator button is checked
        // until onMemberInfo arrives.
        setValue()

        setListener()
    }


    /**
     * Checks the radio button for idRole. A receptionist user cannot pick administrator, and when
     * viewing an administrator, the resident and receptionist choices are also hidden.
     */
    private fun setValue() {
        if (idRole == 0)
            findViewById<RadioButton>(R.id.radio_admin).isChecked = true
        if (idRole == 1)
            findViewById<RadioButton>(R.id.radio_receptionist).isChecked = true
        if (idRole == 2)
            findViewById<RadioButton>(R.id.radio_resident).isChecked = true
        if (idRole == 3)
            findViewById<RadioButton>(R.id.radio_visitor).isChecked = true

        if (organisation.role == Organisation.Role.RECEPTIONIST) {
            findViewById<RadioButton>(R.id.radio_admin).isEnabled = false
            findViewById<RadioButton>(R.id.radio_admin).isClickable = false
            findViewById<RadioButton>(R.id.radio_admin).alpha = 0.5f

            if (member?.role == Organisation.Role.ADMINISTRATOR) {
                findViewById<RadioButton>(R.id.radio_resident).visibility = View.GONE
                findViewById<RadioButton>(R.id.radio_receptionist).visibility = View.GONE
            }
        }
    }

    /**
     * Wires the radio buttons to idRole and the two action buttons to the matching network calls.
     */
    @SuppressLint("NewApi")
    private fun setListener() {

        // Each listener acts only on isChecked, so the button being unchecked in the same group
        // change cannot overwrite the new choice.
        findViewById<RadioButton>(R.id.radio_visitor).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                idRole = Organisation.getIdByRole(Organisation.Role.VISITOR)
            }
        }

        findViewById<RadioButton>(R.id.radio_admin).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                idRole = Organisation.getIdByRole(Organisation.Role.ADMINISTRATOR)
            }
        }

        findViewById<RadioButton>(R.id.radio_receptionist).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                idRole = Organisation.getIdByRole(Organisation.Role.RECEPTIONIST)
            }
        }

        findViewById<RadioButton>(R.id.radio_resident).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                idRole = Organisation.getIdByRole(Organisation.Role.RESIDENT)
            }
        }
        // A pending member is accepted with the selected role. Any other member gets a role
        // update. The loading layout stays up until a callback closes the screen.
        findViewById<WEButton>(R.id.save_member_btn).setOnClickListener {
            if (member?.status == Member.Status.WAIT_TO_RESPONSE)
                setLoadingLayoutVisibleAndExecute(true) {
                    OrganisationHandler.responseRequestOrganisation(WeakReference(this),
                            true, idRole, organisation.id, member!!.userId)
                }
            else
                setLoadingLayoutVisibleAndExecute(true) {
                    OrganisationHandler.updateUserRoleInOrganisation(WeakReference(this),
                            member!!.userId, organisation.id, idRole)
                }

        }
        // A pending request is declined, still passing idRole. Otherwise the member is removed
        // from the organisation.
        findViewById<WEButton>(R.id.delete_member_btn).setOnClickListener {
            if (member?.status == Member.Status.WAIT_TO_RESPONSE)
                setLoadingLayoutVisibleAndExecute(true) {
                    OrganisationHandler.responseRequestOrganisation(WeakReference(this),
                            false, idRole, organisation.id, member!!.userId)
                }
            else
                setLoadingLayoutVisibleAndExecute(true) {
                    OrganisationHandler.removeUserFromOrganisation(WeakReference(this),
                            member!!.userId, organisation.id)
                }
        }
    }

    /**
     * Each radio label is a bold title at 1.2 times size, a line break, then the explanation in
     * the regular font, joined with TextUtils.concat so both spans survive.
     */
    private fun setLabelValue() {

        var labelInfo = SpannableString(getString(R.string.generic_visitor))
        labelInfo.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, labelInfo.length, 0)
        labelInfo.setSpan(RelativeSizeSpan(1.2f), 0, labelInfo.length, 0)
        var explanation = SpannableString(getString(R.string.visitor_explanation))
        explanation.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, explanation.length, 0)
        findViewById<RadioButton>(R.id.radio_visitor).text = TextUtils.concat(labelInfo, "\n", explanation)

        labelInfo = SpannableString(getString(R.string.generic_resident))
        labelInfo.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, labelInfo.length, 0)
        labelInfo.setSpan(RelativeSizeSpan(1.2f), 0, labelInfo.length, 0)
        explanation = SpannableString(getString(R.string.resident_explanation))
        explanation.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, explanation.length, 0)
        findViewById<RadioButton>(R.id.radio_resident).text = TextUtils.concat(labelInfo, "\n", explanation)

        labelInfo = SpannableString(getString(R.string.generic_receptionist))
        labelInfo.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, labelInfo.length, 0)
        labelInfo.setSpan(RelativeSizeSpan(1.2f), 0, labelInfo.length, 0)
        explanation = SpannableString(getString(R.string.receptionist_explanation))
        explanation.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, explanation.length, 0)
        findViewById<RadioButton>(R.id.radio_receptionist).text = TextUtils.concat(labelInfo, "\n", explanation)

        labelInfo = SpannableString(getString(R.string.generic_admin))
        labelInfo.setSpan(CustomTypefaceSpan("", Fonts.boldFont), 0, labelInfo.length, 0)
        labelInfo.setSpan(RelativeSizeSpan(1.2f), 0, labelInfo.length, 0)
        explanation = SpannableString(getString(R.string.admin_explanation))
        explanation.setSpan(CustomTypefaceSpan("", Fonts.regularFont), 0, explanation.length, 0)
        findViewById<RadioButton>(R.id.radio_admin).text = TextUtils.concat(labelInfo, "\n", explanation)
    }

    /**
     * Assigning idRole first means saving without touching the radios sends the member's current
     * role. If listeners are already attached, as on the onMemberInfo path, the isChecked
     * assignments below fire them with that same role.
     */
    private fun setMemberInfo(member: Member) {
        idRole = Organisation.getIdByRole(member.role)

        // The edit area becomes visible only once member data is shown.
        findViewById<ConstraintLayout>(R.id.edit_ll).visibility = View.VISIBLE

        findViewById<RadioButton>(R.id.radio_visitor).isChecked = (member.role == Organisation.Role.VISITOR)
        findViewById<RadioButton>(R.id.radio_resident).isChecked = (member.role == Organisation.Role.RESIDENT)
        findViewById<RadioButton>(R.id.radio_receptionist).isChecked = (member.role == Organisation.Role.RECEPTIONIST)
        findViewById<RadioButton>(R.id.radio_admin).isChecked = (member.role == Organisation.Role.ADMINISTRATOR)

        findViewById<WETextView>(R.id.name_value).text = member.name
        findViewById<WETextView>(R.id.surname_value).text = member.surname
        findViewById<WETextView>(R.id.email_value).text = member.email
        findViewById<WETextView>(R.id.phone_value).text = member.mobileNumber

        // Pending members have no joined date yet, so that row is hidden and the buttons read
        // accept and decline.
        if (member.status == Member.Status.WAIT_TO_RESPONSE) {
            findViewById<LinearLayout>(R.id.joined_ll).visibility = View.INVISIBLE
            findViewById<WEButton>(R.id.save_member_btn).text = getString(R.string.accept)
            findViewById<WEButton>(R.id.delete_member_btn).text = getString(R.string.decline)
        }

        // A visitor's whole role section is hidden. For anyone else the visitor option is removed,
        // so they cannot be set to visitor from this screen.
        if (member.role == Organisation.Role.VISITOR) {
            findViewById<WETextView>(R.id.role_tx).visibility = View.INVISIBLE
            findViewById<RadioGroup>(R.id.role_radio_group).visibility = View.INVISIBLE
        } else {
            findViewById<RadioButton>(R.id.radio_visitor).visibility = View.GONE
        }
        // Called last, so labels are rebuilt after every member-info fill.
        setLabelValue()
    }

    /**
     * On failure the screen keeps whatever setMemberInfo showed before, or stays without the edit
     * area if nothing was shown.
     */
    override fun onMemberInfo(success: Boolean, member: Member) {
        if (success)
            setMemberInfo(member)
    }

    override fun onMemberAskRemove(success: Boolean) {
        if (success)
            finish()
    }

    override fun onMemberRoleUpdate(success: Boolean) {
        if (success)
            finish()
    }

    /**
     * A null date hides the joined row. A failed request leaves the row untouched.
     */
    override fun onMemberJoinedDate(success: Boolean, date: Date?) {
        if (success) {
            if (date != null) {
                // Formats the date as day, full month name and four-digit year, using the device
                // locale.
                val dateFormat = SimpleDateFormat("dd MMMM yyyy", Locale.getDefault())
                findViewById<WETextView>(R.id.joined_value).text = dateFormat.format(date)
            } else {
                findViewById<LinearLayout>(R.id.joined_ll).visibility = View.INVISIBLE
            }
        }
    }

    override fun onCheckOrganisationRequest(requestExists: Boolean) {

    }

    /**
     * Only success matters here; the returned list is ignored and the screen closes.
     */
    override fun onOrganisationGetRequest(success: Boolean, memberList: ArrayList<Member>) {
        if (success)
            finish()
    }

    override fun onOrganisationResponseRequest(success: Boolean) {
        if (success)
            finish()
    }


}
