package com.raltalin.weecare.activity.organisation

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.commons.components.WeButtonTransparent
import com.raltalin.weecare.network.OrganisationHandler
import com.sbsmobile.qrscanner.activity.ScannerActivity
import org.json.JSONException
import java.lang.ref.WeakReference
import java.util.Date

/**
 * Adds a member by QR code. Scan, then look up the member, then create the invite, then push it to
 * that user; each step starts from the previous step's callback.
 */
class ScannerMemberActivity : ScannerActivity(), OrganisationHandler.MemberListenerInfo, OrganisationHandler.MemberInviteInfo {

    companion object {
        private const val REGEX_PATTERN = "[A-Za-z0-9]+"
    }

    private lateinit var organisationId: String
    /**
     * Comes from the "type" extra, 0 when absent. 0 invites a resident; any other value invites a
     * visitor.
     */
    private var type: Int? = 0
    private lateinit var member: Member

    /**
     * The scanned text is used as the user id for the lookup.
     */
    override fun onCodeScanned(content: String) {
        val member = Member()
        member.userId = content
        OrganisationHandler.getMemberInfo(WeakReference(this), member)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent?.getIntExtra("type", 0)
        organisationId = intent?.getStringExtra("organisation_id").toString()

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
        supportActionBar?.elevation = 0f

        findViewById<WETextView>(R.id.explanation_edit_text).typeface = Fonts.boldFont

        findViewById<WeButtonTransparent>(R.id.btn_skip).setOnClickListener { finish() }
    }

    override fun setupVariables() {
        setMatchingRegex(Regex(REGEX_PATTERN))
        setLayoutRes(R.layout.activity_scanner_member)
        setSurfaceViewId(R.id.surface_view)
    }

    override fun onMemberInfo(success: Boolean, member: Member) {
        // Stored before the success check because onCreateInvite later reads member.userId from
        // this field.
        this.member = member
        if (success) {

            member.role = Organisation.Role.VISITOR
            // Invite role code: 2 with RESIDENT when role is 0, otherwise 3 with the VISITOR set
            // just above.
            val role = if (type == 0) {
                member.role = Organisation.Role.RESIDENT
                2
            } else 3
            member.status = Member.Status.WAIT_TO_RESPONSE

            // This wait overlay stays visible until onQrPushSend hides it; a failed invite goes
            // there too.
            findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE

            OrganisationHandler.createOrganisationInvite(WeakReference(this),
                    member.userId,
                    organisationId,
                    role)
        } else hasFoundCode = false
    }

    override fun onUseInvite(success: Boolean) {}

    @Throws(JSONException::class)
    override fun onCreateInvite(success: Boolean, inviteCode: String) {

        // The invite code goes by push to the scanned user's device. A failed invite has no code
        // to push and is reported as a failed push.
        if (success) {
            //            send the qr invite to the other users device
            OrganisationHandler.sendInviteQRPush(WeakReference(this),
                    organisationId,
                    inviteCode,
                    member.userId)
        } else onQrPushSend(false)
    }

    override fun onQrPushSend(success: Boolean) {
        // The overlay is hidden whether or not the push succeeded. Success shows the dialog, and OK
        // closes the screen; a failure shows the error and lets the scanner read a code again.
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE

        if (success) {
            AlertDialog.Builder(this)
                    .setMessage(getString(R.string.invited_send))
                    .setNeutralButton(getString(R.string.generic_ok)) { _, _ ->
                        finish()
                    }.create().show()
        } else {
            Dialogs.genericErrorDialog(this).show()
            hasFoundCode = false
        }
    }

    /**
     * These callbacks do nothing; the listener interfaces require them.
     */
    override fun onInviteInfo(success: Boolean, nameOrganisation: String) {}
    override fun onMemberAskRemove(success: Boolean) {}
    override fun onMemberRoleUpdate(success: Boolean) {}
    override fun onMemberJoinedDate(success: Boolean, date: Date?) {}
}
