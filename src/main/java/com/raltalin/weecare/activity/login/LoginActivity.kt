/*
 * Drives the login flow inside one frame layout. It starts with the email and password form, adds
 * the code-entry step once the credentials are accepted, and opens the main screen after the code
 * is verified. The forgot-password branch adds a recovery fragment and pops it once the link is
 * sent. Network calls go through AuthenticationHandler with a weak reference to this activity,
 * whose results return through the LoginListener callbacks.
 */
package com.raltalin.weecare.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.activity.main.MainActivity
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.preferences.PrefsHandler

import java.lang.ref.WeakReference

class LoginActivity : WEActivity(),
        AuthenticationHandler.LoginListener {

    /**
     * Set only by a resend tap and cleared in onLoginCodeVerified once a send is reported, so the
     * sent-SMS toast appears for user resends and not for other sends.
     */
    private var resendClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupActivity(R.layout.activity_login, R.string.activity_title_login, true)

        // Replaces rather than adds, so the email form is the base of the frame; later steps are
        // added on top of it.
        replaceFragment(R.id.frame_layout, Login1Fragment())
    }

    fun loginButtonClicked(view: View) {
        val email = findViewById<WETextInputEditText>(R.id.email_edit_text).text
                .toString().trim { it <= ' ' }
        val password = findViewById<WETextInputEditText>(R.id.password_edit_text).text
                .toString().trim { it <= ' ' }

        // The empty check comes before the format check, so a blank email reports empty fields
        // rather than a malformed address.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.generic_empty_fields, Toast.LENGTH_SHORT).show()
        } else {
            if (!WEUtils.validateEmail(email)) {
                Toast.makeText(this, R.string.malformed_email, Toast.LENGTH_SHORT).show()
            } else {
                // The WeakReference lets the handler avoid keeping this activity alive; the result
                // arrives in onLoginCompleted.
                setLoadingLayoutVisibleAndExecute(true, Runnable { AuthenticationHandler.logUserInAsync(WeakReference(this), email, password) })
            }
        }
    }

    fun forgotPasswordButtonClicked(view: View) {
        addFragment(R.id.frame_layout, Login3Fragment())
    }

    fun sendPasswordRecoveryButtonClicked(view: View) {
        val email = findViewById<WETextInputEditText>(R.id.recover_password_email).text.toString().trim { it <= ' ' }
        if (email.isEmpty()) {
            Toast.makeText(this, R.string.generic_empty_fields, Toast.LENGTH_SHORT).show()
        } else {
            // The result arrives in onResetPasswordLinkSent, which hides the loading layout.
            setLoadingLayoutVisibleAndExecute(true, Runnable { AuthenticationHandler.sendResetPasswordLink(WeakReference(this), email) })
        }
    }

    fun verifyButtonClicked(view: View) {
        val code = findViewById<WETextInputEditText>(R.id.phone_code_edit_text).text.toString().trim { it <= ' ' }
        when {
            // Only the length is checked after trimming: " 123456 " passes and "12345" is
            // rejected, and non-digit chars are not filtered here.
            code.length != 6 -> {
                Toast.makeText(this, R.string.registration_wrong_code_lenght, Toast.LENGTH_SHORT).show()
            }
            else -> {
                setLoadingLayoutVisibleAndExecute(true, Runnable { AuthenticationHandler.verifyLoginCode(WeakReference(this), code) })
            }
        }
    }

    fun resendButtonClicked(view: View) {
        resendClicked = true
        // The loading layout is hidden inside the same Runnable right after the send starts,
        // without waiting for any callback.
        setLoadingLayoutVisibleAndExecute(true, Runnable {
            AuthenticationHandler.sendLoginVerificationCodeAsync(WeakReference(this))
            setLoadingLayoutVisibleAndExecute(false, null)
        })
    }

    override fun onLoginCompleted(success: Boolean, exception: Exception?) {
        when {
            success -> {
                addFragment(R.id.frame_layout, Login2Fragment())
                setLoadingLayoutVisibleAndExecute(false, null)
            }
            // Both a wrong password and an unknown user lead to the same wrong-credentials toast,
            // so the message does not tell them apart.
            exception is FirebaseAuthInvalidCredentialsException || exception is FirebaseAuthInvalidUserException -> {
                setLoadingLayoutVisibleAndExecute(false, Runnable { Toast.makeText(this, R.string.login_wrong_credentials, Toast.LENGTH_SHORT).show() })
            }
            else -> {
                // Any other failure, including a false success with a null exception, shows the
                // generic error dialog.
                setLoadingLayoutVisibleAndExecute(false, Runnable { Dialogs.genericErrorDialog(this).show() })
            }
        }
    }

    override fun onLoginCodeVerified(success: Boolean, codeSend: Boolean, exception: Exception?) {
        // The toast uses WEContext.get() instead of this activity as its context.
        if (codeSend && resendClicked) {
            Toast.makeText(WEContext.get(), getString(R.string.send_sms), Toast.LENGTH_SHORT).show()
            resendClicked = false
        }
        when {
            success -> {
                PrefsHandler.setBoolPref(PrefsHandler.BoolPref.PHONE_VERIFIED, true)

                val intent = Intent(this, MainActivity::class.java)
                // CLEAR_TASK together with NEW_TASK empties the current task, so Back from the
                // main screen cannot return to the login screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }
            else -> {
                setLoadingLayoutVisibleAndExecute(false, null)
            }
        }
    }

    override fun onResetPasswordLinkSent(success: Boolean, userExists: Boolean) {
        // The dialog or error is passed as the Runnable, so it is shown after the loading layout
        // is hidden.
        setLoadingLayoutVisibleAndExecute(false, Runnable {
            if (success) {
                val dialog = Dialogs.genericDialog(this, R.string.password_reset_link_sent)
                // Popping on dismiss removes the recovery fragment and returns to the form beneath
                // it.
                dialog.setOnDismissListener { popFragment() }
                dialog.show()
            } else {
                if(!userExists) {
                    Dialogs.genericErrorDialog(this).show()
                } else {
                    Dialogs.genericErrorDialog(this).show()
                }
            }
        })
    }
}
