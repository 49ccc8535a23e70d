/*
 * Lets a user join an organisation, either by searching a list, by entering an invite code, or by
 * creating a new organisation. An invite code can arrive in three ways: typed by the user, passed
 * in intent extras together with the organisation name, or read from a Firebase dynamic link with
 * the path "/invite". A typed or linked code goes through OrganisationHandler.getInviteInfo, which
 * answers in onInviteInfo. There a consent dialog leads to useOrganisationInvite, which answers in
 * onUseInvite. The panels insert_code_ll, wait_ll and finish_ll are shown and hidden along this
 * path, and onBackPressed reads their visibility.
 */
package com.raltalin.weecare.activity.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.activity.organisation.NewOrganisationActivity
import com.raltalin.weecare.activity.organisation.OrganisationListActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.commons.components.WeButtonTransparent
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.network.OrganisationHandler
import java.lang.ref.WeakReference

class WelcomeActivity : WEActivity(), OrganisationHandler.MemberInviteInfo {

    companion object {
        const val EXTRA_STARTED_FROM_REGISTER = "started_from_register"
        const val EXTRA_USER_ORGANISATION = "organisationsUser"
        const val EXTRA_INVITE_CODE = "invite_code"
        const val EXTRA_ORGANISATION_NAME = "name_organisation"
    }

    private var startedFromRegister = false
    private var userOrganisation: ArrayList<Organisation> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The extra is missing for any launch not coming from registration, so the flag defaults
        // to false. The negated flag is passed to setupActivity.
        startedFromRegister = intent.extras?.getBoolean(EXTRA_STARTED_FROM_REGISTER) ?: false
        setupActivity(R.layout.activity_welcome, R.string.activity_title_welcome, !startedFromRegister)


        findViewById<WETextView>(R.id.explanation_edit_text).apply {
            typeface = Fonts.boldFont
        }

        if (intent.hasExtra(EXTRA_USER_ORGANISATION)) {
            // The organisations the user already has are kept only to be forwarded to the search
            // list in searchClicked.
            userOrganisation = intent.extras?.get(EXTRA_USER_ORGANISATION) as ArrayList<Organisation>
        }

        // When the organisation name was passed in, the info lookup is skipped and the consent
        // dialog is shown at once, using the code from EXTRA_INVITE_CODE.
        if (intent.hasExtra(EXTRA_ORGANISATION_NAME)) {
            val code = intent.extras?.get(EXTRA_INVITE_CODE).toString()
            findViewById<ConstraintLayout>(R.id.insert_code_ll).apply {
                visibility = View.VISIBLE
            }

            findViewById<WETextInputEditText>(R.id.verify_code_value).apply {
                setText(code)
            }

            val name = intent.extras?.get(EXTRA_ORGANISATION_NAME)

            val builder = AlertDialog.Builder(this);
            builder.setTitle(WEContext.get().getString(R.string.app_name))
                .setMessage(
                    WEContext.get().getString(
                        R.string.alert_consent,
                        name
                    )
                )
                .setPositiveButton(WEContext.get().getString(R.string.agree)) { _, _ ->
                    findViewById<ConstraintLayout>(R.id.wait_ll).apply {
                        visibility = View.VISIBLE
                    }
                    // The handler gets a WeakReference, so a pending request does not keep this
                    // activity in memory. Its result comes back through onUseInvite.
                    OrganisationHandler.useOrganisationInvite(WeakReference(this), AuthenticationHandler.userId.toString(), code)

                }
                .setNegativeButton(
                    WEContext.get().getString(R.string.not_agree),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            // Declining the consent for an invite passed in extras closes the
                            // whole screen, not just the dialog.
                            finish()
                        }
                    })
                .create()
                .show()
        }

        // Dynamic link
        Firebase.dynamicLinks
            .getDynamicLink(intent)
            .addOnSuccessListener(this, OnSuccessListener<PendingDynamicLinkData?> { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    // A non-null result is treated as carrying a link. Only the "/invite" path is
                    // acted on, and other links are ignored.
                    deepLink = pendingDynamicLinkData.link!!

                    val path = deepLink.path
                    val query = deepLink.query.orEmpty()

                    if (path == "/invite") {
                        // Takes the text after the first "=" up to any next "=". For example,
                        // "code=AB12" gives "AB12". A link with no query or no "=" is ignored.
                        val code = query.split("=").getOrNull(1) ?: return@OnSuccessListener
                        findViewById<ConstraintLayout>(R.id.insert_code_ll).apply {
                            visibility = View.VISIBLE
                        }

                        findViewById<WETextInputEditText>(R.id.verify_code_value).apply {
                            setText(code)
                        }
                        // The tap on the verify button is simulated one second later on the main
                        // thread, after the code has been put in the field.
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed({
                            findViewById<WeButtonTransparent>(R.id.verify_code).performClick()
                        }, 1000)
                    }


                }
            })
            .addOnFailureListener(
                this,
                OnFailureListener { e -> e.printStackTrace() })


    }

    fun searchClicked(view: View) {
        val intent = Intent(this@WelcomeActivity, OrganisationListActivity::class.java)
        intent.putExtra(WelcomeActivity.EXTRA_USER_ORGANISATION, userOrganisation)
        startActivity(intent)
    }

    fun insertCodeClicked(view: View) {
        findViewById<ConstraintLayout>(R.id.insert_code_ll).apply {
            visibility = View.VISIBLE
        }
    }

    fun sendCode(view: View) {
        // An empty field sends nothing and leaves the waiting panel hidden.
        if (findViewById<WETextInputEditText>(R.id.verify_code_value).text.toString().length > 0) {
            findViewById<ConstraintLayout>(R.id.wait_ll).apply {
                visibility = View.VISIBLE
            }
            // The result arrives asynchronously in onInviteInfo, which hides wait_ll again.
            OrganisationHandler.getInviteInfo(WeakReference(this), findViewById<WETextInputEditText>(R.id.verify_code_value).text.toString())
        }

    }

    fun createNewOrganisationClicked(view: View) {
        startActivity(Intent(this, NewOrganisationActivity::class.java))
    }

    /**
     * Coming from registration there is no earlier screen in this task to return to, so
     * MainActivity is opened as the root of a new task. Otherwise the screen just closes.
     */
    fun laterButtonClicked(view: View) {
        if (startedFromRegister) {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent)
        } else {
            finish()
        }
    }

    /**
     * Part of OrganisationHandler.MemberInviteInfo. This screen never creates invites, so the
     * callback does nothing.
     */
    override fun onCreateInvite(success: Boolean, inviteCode: String) {

    }

    /**
     * Both panels are hidden first, whatever the outcome. On success, only the finish panel's
     * button or Back closes the screen.
     */
    override fun onUseInvite(success: Boolean) {
        findViewById<ConstraintLayout>(R.id.insert_code_ll).apply {
            visibility = View.GONE
        }
        findViewById<ConstraintLayout>(R.id.wait_ll).apply {
            visibility = View.GONE
        }
        if (success) {
            findViewById<ConstraintLayout>(R.id.finish_ll).apply {
                visibility = View.VISIBLE
            }

            findViewById<WEButton>(R.id.finish_btn).apply {
                setOnClickListener {
                    finish()
                }
            }

        } else {
            Toast.makeText(
                WEContext.get(), getString(R.string.generic_error_dialog_title),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onInviteInfo(success: Boolean, nameOrganisation: String) {
        findViewById<ConstraintLayout>(R.id.wait_ll).apply {
            visibility = View.GONE
        }
        // On failure only the waiting panel is hidden and no message is shown, so the user can
        // edit the code and try again.
        if (success) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.alert_consent, nameOrganisation))
                .setPositiveButton(
                    getString(R.string.agree)
                ) { dialog: DialogInterface, id: Int ->
                    findViewById<ConstraintLayout>(R.id.wait_ll).apply {
                        visibility = View.VISIBLE
                    }
                    // The code is read from the field again when the user agrees, so the value
                    // used is whatever the field holds at that moment.
                    OrganisationHandler.useOrganisationInvite(WeakReference(this), AuthenticationHandler.userId.toString(), findViewById<WETextInputEditText>(R.id.verify_code_value).text.toString())
                }
                .setNegativeButton(getString(R.string.not_agree), null)
                .create()
                .show()
        }
    }

    /**
     * Part of the callback interface. QR push results are not used on this screen.
     */
    override fun onQrPushSend(success: Boolean) {

    }

    /**
     * Back first closes an open code panel, then closes the screen when the success panel is
     * showing. Only otherwise does it fall back to the default behaviour.
     */
    override fun onBackPressed() {
        if (findViewById<ConstraintLayout>(R.id.insert_code_ll).visibility == View.VISIBLE) {
            findViewById<ConstraintLayout>(R.id.insert_code_ll).visibility = View.GONE
        } else if (findViewById<ConstraintLayout>(R.id.finish_ll).visibility == View.VISIBLE) {
            finish()
        } else {
            super.onBackPressed()
        }
    }


}
