/*
 * Runs a six-step sign-up wizard, where registrationStep records which step's fragment is on
 * screen and continueButtonClicked dispatches on it. Steps 1, 2 and 6 act at once, while steps 3
 * to 5 start AuthenticationHandler calls whose listener callbacks add the next fragment and
 * advance the step. Step 3 checks the email and then the phone number. Step 4 registers the
 * account and then waits for email verification, which triggers the SMS code. Step 5 verifies the
 * code, creates a push token and registers the profile. The fields collected in early steps are
 * read by later callbacks, and the loading layout stays visible across each chain until a callback
 * hides it.
 */
package com.raltalin.weecare.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.rilixtech.widget.countrycodepicker.CountryCodePicker
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.activity.beacon.CareBeaconSetupActivity
import com.raltalin.weecare.commons.Dialogs
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.AuthenticationHandler
import com.raltalin.weecare.preferences.PrefsHandler

import java.lang.ref.WeakReference

class RegisterActivity : WEActivity(), AuthenticationHandler.RegistrationListener, AuthenticationHandler.TokenListener {

    private var name: String? = null
    private var surname: String? = null
    private var email: String? = null
    /**
     * Read only in step 4; the account is registered with email and password.
     */
    private var password: String? = null
    /**
     * Stored with the country code and with spaces removed, in the form sent to the server checks
     * and SMS calls.
     */
    private var phoneNumber: String? = null
    /**
     * Runs from 1 to 6. It is raised only after a step's checks pass, and lowered by goBack, so it
     * must stay in sync with the fragment on top.
     */
    private var registrationStep = 1
    /**
     * Lets onPhoneCodeSent tell a user-requested resend apart from the automatic first send in
     * onEmailVerified.
     */
    private var resendClicked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_register, R.string.generic_register, true)
        replaceFragment(R.id.frame_layout, Register1Fragment())
    }

    /**
     * Each branch looks up views of the fragment currently shown, so a branch works only when
     * registrationStep matches that fragment.
     */
    fun continueButtonClicked(view: View) {
        when (registrationStep) {
            1 -> {
                name = findViewById<EditText>(R.id.name_edit_text).text.toString().trim()
                surname = findViewById<EditText>(R.id.surname_edit_text).text.toString().trim()
                // The input is trimmed first, so a field holding only spaces counts as empty.
                if ((name.isNullOrEmpty()) || (surname.isNullOrEmpty())) {
                    Toast.makeText(this, R.string.generic_empty_fields, Toast.LENGTH_SHORT).show()
                    return
                }
                // The fragment is added on top rather than replaced, so popFragment in goBack can
                // return to this screen.
                addFragment(R.id.frame_layout, Register2Fragment())
                registrationStep++
                findViewById<RegistrationProgressView>(R.id.progress_view).goForward()
            }
            2 -> {
                email = findViewById<EditText>(R.id.email_edit_text).text.toString().trim()
                phoneNumber = findViewById<EditText>(R.id.phone_number_edit_text).text.toString().trim()
                if ((email.isNullOrEmpty()) || (phoneNumber.isNullOrEmpty())) {
                    Toast.makeText(this, R.string.generic_empty_fields, Toast.LENGTH_SHORT).show()
                    return
                }
                if (!WEUtils.validateEmail(email ?: "")) {
                    Toast.makeText(this, R.string.malformed_email, Toast.LENGTH_SHORT).show()
                    return
                }
                val ccp = findViewById<CountryCodePicker>(R.id.phone_code_picker)
                phoneNumber = "${ccp.selectedCountryCodeWithPlus} $phoneNumber"
                val register3Fragment = Register3Fragment()
                val bundle = Bundle()
                bundle.putString(Register3Fragment.EXTRA_REGISTRATION_EMAIL, email)
                bundle.putString(Register3Fragment.EXTRA_REGISTRATION_PHONE, phoneNumber)
                phoneNumber = phoneNumber?.replace(" ", "")
                register3Fragment.arguments = bundle
                addFragment(R.id.frame_layout, register3Fragment)
                // Unlike the other steps, this does not move the progress view forward, which is
                // why goBack skips moving it back when it returns to step 2.
                registrationStep++
            }
            3 -> {
                //Check if email is already used
                setLoadingLayoutVisibleAndExecute(true, Runnable {
                    AuthenticationHandler.checkIfEmailIsUsedAsync(
                        WeakReference(this),
                        email ?: ""
                    )
                })
            }
            4 -> {
                password = findViewById<EditText>(R.id.password_edit_text).text.toString().trim()
                val confirmPassword =
                    findViewById<EditText>(R.id.confirm_password_edit_text).text.toString().trim()
                if ((password.isNullOrEmpty()) || (confirmPassword.isEmpty())) {
                    Toast.makeText(this, R.string.generic_empty_fields, Toast.LENGTH_SHORT).show()
                    return
                }
                if (password != confirmPassword) {
                    Toast.makeText(
                        this,
                        R.string.registration_password_dont_match,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // password is non-null here because of the empty check above. The length counts
                // after trimming, so "  abc1234 " has 7 characters and is rejected.
                if (password!!.length < 8) {
                    Toast.makeText(
                        this,
                        R.string.registration_password_too_short,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                setLoadingLayoutVisibleAndExecute(true, Runnable {
                    AuthenticationHandler.registerUserAsync(
                        WeakReference(this),
                        email ?: "",
                        password ?: ""
                    )
                })
            }
            5 -> {
                val code = findViewById<EditText>(R.id.phone_verification_code_edit_text).text.toString().trim()
                // Only the length is checked, and it must be exactly 6 after trimming. The content
                // is checked by the server call.
                if (code.length != 6) {
                    Toast.makeText(this, R.string.registration_wrong_code_lenght, Toast.LENGTH_SHORT).show()
                    return
                }
                setLoadingLayoutVisibleAndExecute(true, Runnable {
                    AuthenticationHandler.verifyPhoneNumber(WeakReference(this),code)
                })
            }
            6 -> {
                startCareBeaconSetup()
            }
        }
    }

    /**
     * The runnable hides the loading layout right after starting the send, not when
     * onPhoneCodeSent reports back.
     */
    fun resendButtonClicked(view: View) {
        resendClicked = true
        setLoadingLayoutVisibleAndExecute(true, Runnable {
            AuthenticationHandler.sendPhoneVerificationCodeAsync(WeakReference(this), phoneNumber ?: "")
            setLoadingLayoutVisibleAndExecute(false, null)
        })
    }

    /**
     * registrationStep is decremented before popping. When the new step is 2, the progress view is
     * left alone because entering step 3 did not advance it. Going back from step 4 to step 3 does
     * move it back, undoing the goForward in onPhoneChecked.
     */
    fun goBack(view: View) {
        registrationStep--
        popFragment(view)
        if (registrationStep != 2) {
            findViewById<RegistrationProgressView>(R.id.progress_view).goBack()
        }
    }

    /**
     * Same step and progress handling as the public goBack, but pops without a view. onBackPressed
     * uses it.
     */
    private fun goBack() {
        registrationStep--
        popFragment()
        if (registrationStep != 2) {
            findViewById<RegistrationProgressView>(R.id.progress_view).goBack()
        }
    }

    override fun onBackPressed() {
        // Only on the first step does Back leave the activity. On later steps it returns to the
        // previous step.
        if (registrationStep == 1)
            super.onBackPressed()
        else {
            goBack()
        }
    }

    private fun startCareBeaconSetup() {
        val intent = Intent(this, CareBeaconSetupActivity::class.java)
        // Used together with NEW_TASK, this clears the task, so Back from beacon setup cannot
        // return to registration.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(CareBeaconSetupActivity.EXTRA_STARTED_FROM_REGISTER, true)
        this.startActivity(intent)
    }

    /**
     * This is the first callback of step 3. On success with an unused email, the loading layout
     * stays visible while the phone check runs.
     */
    override fun onEmailChecked(success: Boolean, emailIsUsed: Boolean) {
        if (!success) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
            return
        }
        if (emailIsUsed) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericDialog(this, R.string.registration_contact_used).show()
            })
            return
        }
        //Check if phone is already used
        AuthenticationHandler.checkIfPhoneIsUsedAsync(WeakReference(this), phoneNumber ?: "")
    }

    /**
     * This is the only place where step 3 advances to step 4 and the progress view moves forward.
     */
    override fun onPhoneChecked(success: Boolean, phoneIsUsed: Boolean) {
        if (!success) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
            return
        }
        if (phoneIsUsed) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericDialog(this, R.string.registration_contact_used).show()
            })
            return
        }
        addFragment(R.id.frame_layout, Register4Fragment())
        registrationStep++
        setLoadingLayoutVisibleAndExecute(false, null)
        findViewById<RegistrationProgressView>(R.id.progress_view).goForward()
    }

    /**
     * This moves from step 4 to step 5. The loading layout is hidden before email verification
     * starts, so the waiting state on Register5Fragment stays usable.
     */
    override fun onRegistrationCompleted(success: Boolean, exception: Exception?) {
        if (!success) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
            return
        }
        addFragment(R.id.frame_layout, Register5Fragment())
        registrationStep++
        findViewById<RegistrationProgressView>(R.id.progress_view).goForward()
        setLoadingLayoutVisibleAndExecute(false, null)
        AuthenticationHandler.verifyEmailAsync(WeakReference(this))
    }

    /**
     * Errors are shown directly because the loading layout was already hidden in
     * onRegistrationCompleted. An unverified result changes nothing here.
     */
    override fun onEmailVerified(success: Boolean, verified: Boolean) {
        if (!success) {
            Dialogs.genericErrorDialog(this).show()
            return
        }
        if (verified) {
            // Marks the email label as confirmed. It then fades in the phone verification section,
            // makes it clickable and sends the first SMS code, with resendClicked still false so
            // no toast appears.
            findViewById<WETextView>(R.id.waiting_confirmation_text_view).setBackgroundColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorConfirmedChannel
                )
            )
            findViewById<WETextView>(R.id.waiting_confirmation_text_view).setText(R.string.generic_confirmed)
            findViewById<LinearLayout>(R.id.phone_verification_linear_layout).animate()
                .alpha(1f)
                .start()
            findViewById<LinearLayout>(R.id.phone_verification_linear_layout)
                .isClickable = true
            findViewById<WETextView>(R.id.send_code_again_edit_text).isClickable = true
            findViewById<WEButton>(R.id.verify_button).animate()
                .alpha(1f)
                .start()
            findViewById<WEButton>(R.id.verify_button).isClickable = true
            AuthenticationHandler.sendPhoneVerificationCodeAsync(WeakReference(this), phoneNumber ?: "")
        }
    }

    override fun onPhoneCodeSent(success: Boolean) {
        // The toast appears only for a send the user asked for, and the flag is cleared after it.
        if (success && resendClicked) {
            Toast.makeText(WEContext.get(), getString(R.string.send_sms), Toast.LENGTH_SHORT).show()
            resendClicked = false
        }
        if (!success) {
            Dialogs.genericErrorDialog(this).show()
        }
    }

    /**
     * On a verified code, the flow continues through createPushToken, onTokenCreated and
     * registerUserInfoAsync to onUserInfoRegistered, with the loading layout still visible. Both
     * failure paths hide it and show the generic error dialog.
     */
    override fun onPhoneNumberVerified(success: Boolean, verified: Boolean) {
        if (!success) {
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
            return
        }
        if (verified) {
            PrefsHandler.setBoolPref(PrefsHandler.BoolPref.PHONE_VERIFIED, true)
            AuthenticationHandler.createPushToken(WeakReference(this))
        } else if (!verified){
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
        }
    }

    /**
     * This moves from step 5 to step 6 and hides the progress view for the completion screen. The
     * next continue click then starts beacon setup.
     */
    override fun onUserInfoRegistered(success: Boolean) {
        if (success) {
            findViewById<RegistrationProgressView>(R.id.progress_view).visibility = View.GONE
            registrationStep++
            addFragment(R.id.frame_layout, Register6Fragment())
            setLoadingLayoutVisibleAndExecute(false, null)
        } else {
            // The code was already verified, so this is the profile failing to register.
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialog(this).show()
            })
        }
    }

    override fun onTokenCreated(success: Boolean, token: String) {
        if (name != null && surname != null) {
            // name and surname come from step 1. The token from the push-token call is sent along
            // with them to register the profile.
            AuthenticationHandler.registerUserInfoAsync(WeakReference(this), name!!, surname!!, token)
        } else {
            // If the step 1 values are missing, the chain stops here with the loading layout
            // hidden.
            setLoadingLayoutVisibleAndExecute(false, Runnable {
                Dialogs.genericErrorDialogWithFinish(this).show()
            })
        }
    }

}
