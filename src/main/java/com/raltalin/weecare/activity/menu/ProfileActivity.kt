/*
 * Shows the signed-in user's profile using values held by AuthenticationHandler, and lets the user
 * save a new name and surname, change the password or log out. onCreate sets the bold font on the
 * labels, fills the fields through setValue, and only then wires the buttons and fields in
 * setListener. Name changes and password changes go to AuthenticationHandler with a WeakReference
 * to this activity, which is also its UpdateListener. Both completion callbacks close the screen
 * on success. A new password is checked locally first, and only then does a dialog ask for the
 * current email and password.
 */
package com.raltalin.weecare.activity.menu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast

import com.raltalin.weecare.R
import com.raltalin.weecare.activity.login.LoginOrRegisterActivity
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.AuthenticationHandler

import java.lang.ref.WeakReference

class ProfileActivity : WEActivity(), AuthenticationHandler.UpdateListener {
    /**
     * Set only after the password checks pass and read inside the dialog's confirm lambda; the
     * dialog is built after the assignment, so it is initialised whenever that lambda runs.
     */
    private lateinit var newPassword: String
    /**
     * Set to true by either TextWatcher on any edit of the name or surname field.
     */
    private var isChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_profile, R.string.profile, true)

        findViewById<WETextView>(R.id.email).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.phone).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.name_tx).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.surname_tx).typeface = Fonts.boldFont
        findViewById<WETextView>(R.id.password).typeface = Fonts.boldFont

        // setValue must run before setListener: otherwise setText would fire the TextWatchers and
        // mark the profile as changed before the user edits anything.
        setValue()
        setListener()
    }

    /**
     * Puts name and surname into editable inputs and email and phone into read-only text views.
     */
    private fun setValue() {
        findViewById<WETextInputEditText>(R.id.name_value).setText(AuthenticationHandler.name)
        findViewById<WETextInputEditText>(R.id.surname_value).setText(AuthenticationHandler.surname)
        findViewById<WETextView>(R.id.email_value).text = AuthenticationHandler.email
        findViewById<WETextView>(R.id.phone_value).text = AuthenticationHandler.phone
    }

    private fun setListener() {
        findViewById<WEButton>(R.id.save_btn).setOnClickListener{
            // Sends both fields exactly as typed, without trimming, and regardless of isChange.
            AuthenticationHandler.updateUserNameSurname(WeakReference(this@ProfileActivity),
                name = findViewById<WETextInputEditText>(R.id.name_value).text.toString(),
                surname = findViewById<WETextInputEditText>(R.id.surname_value).text.toString())
        }

        findViewById<WETextInputEditText>(R.id.name_value).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            // Fires for every edit, even one that puts the original text back, and nothing here
            // resets the flag.
            override fun afterTextChanged(s: Editable) {
                isChange = true
            }
        })

        findViewById<WETextInputEditText>(R.id.surname_value).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                isChange = true
            }
        })

        findViewById<WEButton>(R.id.change_password_btn).setOnClickListener {
            // If either field is empty the click does nothing and shows no message. Emptiness is
            // tested on the raw text, so "   " passes here, then trims to length 0 and fails the
            // length check below.
            if (findViewById<WETextInputEditText>(R.id.password_value)
                    .text.toString().isNotEmpty() && findViewById<WETextInputEditText>(R.id.repeat_password_value)
                    .text.toString().isNotEmpty()
            ) {

                val passwordValue =
                    findViewById<WETextInputEditText>(R.id.password_value).text.toString()
                        .trim()
                val repeatPassword =
                    findViewById<WETextInputEditText>(R.id.repeat_password_value).text.toString()
                // Both sides are trimmed before comparing, so "secret12 " matches "secret12".
                if (passwordValue == repeatPassword.trim()) {
                    // The minimum of 8 is counted after trimming: "abc1234 " becomes 7 characters
                    // and shows the too-short message.
                    if (findViewById<WETextInputEditText>(R.id.password_value).text.toString()
                            .trim().length >= 8
                    ) {
                        // Kept in a field so the dialog's confirm lambda can read it after this
                        // click handler returns.
                        newPassword =
                            findViewById<WETextInputEditText>(R.id.password_value).text.toString()
                                .trim()

                        val view = layoutInflater.inflate(R.layout.change_password_view, null)
                        view.findViewById<WETextView>(R.id.email_tx).typeface =
                            Fonts.boldFont
                        view.findViewById<WETextView>(R.id.password_tx).typeface =
                            Fonts.boldFont

                        // On confirm, the trimmed email and current password from the dialog are
                        // sent with the new password, and the result arrives in
                        // onUpdatePasswordCompleted. Cancel only dismisses the dialog.
                        AlertDialog.Builder(this@ProfileActivity).setView(view)
                            .setMessage(getString(R.string.insert_credentials))
                            .setPositiveButton(
                                R.string.generic_confirm,
                                DialogInterface.OnClickListener { _, _ ->
                                    AuthenticationHandler.changePassword(
                                        WeakReference(
                                            this@ProfileActivity
                                        ),
                                        email = view.findViewById<WETextInputEditText>(R.id.email_value).text.toString()
                                            .trim(),
                                        password = view.findViewById<WETextInputEditText>(R.id.password_value).text.toString()
                                            .trim(),
                                        newPassword = newPassword
                                    )

                                }).setNegativeButton(R.string.generic_cancel, null).show()


                    } else {
                        Toast.makeText(
                            this@ProfileActivity,
                            R.string.registration_password_too_short,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else Toast.makeText(
                    applicationContext,
                    getString(R.string.registration_password_dont_match),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }

        // The push token is reset before logout. The login screen is then started, and
        // finishAffinity closes this activity and those below it in the task, so Back cannot
        // return to the profile.
        findViewById<WEButton>(R.id.btn_logout).setOnClickListener {
            AuthenticationHandler.resetPushToken()
            AuthenticationHandler.logUserOut()
            startActivity(Intent(this@ProfileActivity, LoginOrRegisterActivity::class.java).apply {
                flags = 0
            })
            finishAffinity()
        }

    }

    /**
     * On failure nothing is shown and the screen stays open for another try.
     */
    override fun onUpdateCompleted(success: Boolean) {
        if (success) finish()
    }

    /**
     * Every failure is reported with the wrong-credentials message.
     */
    override fun onUpdatePasswordCompleted(success: Boolean) {
        if (success) finish()
        else Toast.makeText(applicationContext, getString(R.string.login_wrong_credentials), Toast.LENGTH_LONG).show()
    }
}
