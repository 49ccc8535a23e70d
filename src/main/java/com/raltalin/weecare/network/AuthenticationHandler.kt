/*
 * Wraps Firebase Authentication, callable Cloud Functions and the Firestore users collection
 * behind one object, and reports each outcome to listener interfaces held through WeakReference.
 * Registration goes through the email and phone checks, account creation, polling for email
 * confirmation, sending and linking a phone code, and then addUser, whose beacon code is cached in
 * PrefsHandler. Login signs in by email, loads the Firestore profile, then sends an SMS code that
 * verifyLoginCode checks. The shared verificationId carries state from a code-send callback to the
 * later verify call.
 */
package com.raltalin.weecare.network

import android.app.Activity
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.ktx.Firebase
import com.raltalin.weecare.commons.WEUtils
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.BoolPref
import com.raltalin.weecare.preferences.PrefsHandler.IntPref
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.TimeUnit

//Cloud function and firebase keys
private const val FUNCTION_UPDATE_NAME_SURNAME = "updateUserNameAndSurname"
/**
 * Names of the callable Cloud Functions passed to getHttpsCallable.
 */
private const val FUNCTION_CHECK_PHONE = "checkIfPhoneExists"
private const val FUNCTION_CHECK_EMAIL = "checkIfEmailExists"
private const val FUNCTION_ADD_USER = "addUser"

/**
 * Field names inside documents of the users collection, read by getUserInfo and written by the
 * push token updates.
 */
private const val FIREBASE_KEY_PHONE = "phone"
private const val FIREBASE_KEY_NAME = "name"
private const val FIREBASE_KEY_SURNAME = "surname"
private const val FIREBASE_KEY_PUSH_TOKEN = "pushToken"
private const val FIREBASE_KEY_BEACON_CODE = "beacon_code"
private const val FIREBASE_COLLECTION_USERS = "users"

//Email register and recover variables
private const val DELAY_EMAIL_CONFIRMATION_CHECK = 5000L
/**
 * Compared with elapsed milliseconds in verifyEmailAsync, so polling gives up after 10,000,000 ms,
 * about 2.8 hours, if the email is never confirmed.
 */
private const val TIMEOUT_EMAIL_CONFIRMATION = 10000000L


/**
 * Handler for authentication operation to perform to connect the app to firebase services.
 */
object AuthenticationHandler {

    /**
     * Created lazily by getAuth and getFunctions on first use, then reused by every later call.
     */
    private var auth: FirebaseAuth? = null
    private var functions: FirebaseFunctions? = null
    /**
     * Set by the onCodeSent callbacks of both code-sending methods and read by verifyLoginCode and
     * verifyPhoneNumber. A later send overwrites it.
     */
    var verificationId: String? = null

    /**
     * Without this JvmName the getter would compile to getUserId() and clash with the function
     * below. The property yields null when nobody is signed in, while getUserId() gives an empty
     * string.
     */
    @get:JvmName("userIdValue")
    val userId: String?
        get() = getAuth()?.currentUser?.uid
    fun getUserId(): String = userId ?: ""

    val email: String?
        get() = getAuth()?.currentUser?.email

    val phone: String?
        get() = getAuth()?.currentUser?.phoneNumber

    /**
     * Name and surname come from local preferences, not from Firebase, so they are empty until
     * registerUserInfoAsync, getUserInfo or updateUserNameSurname stores them.
     */
    val name: String
        get() = PrefsHandler.getStringPref(StringPref.NAME, "")

    val surname: String
        get() = PrefsHandler.getStringPref(StringPref.SURNAME, "")

    val isUserLoggedIn: Boolean
        get() = getAuth()?.currentUser != null

    private fun getAuth(): FirebaseAuth? {
        if (auth == null) {
            auth = FirebaseAuth.getInstance()
        }
        return auth
    }

    private fun getFunctions(): FirebaseFunctions? {
        if (functions == null) {
            functions = FirebaseFunctions.getInstance()
        }
        return functions
    }

    fun checkIfEmailIsUsedAsync(reference: WeakReference<RegistrationListener>, email: String) {

        val data = hashMapOf("email" to email)

        getFunctions()!!.getHttpsCallable(FUNCTION_CHECK_EMAIL)
                .call(data)
                .continueWith { task ->
                    if (!task.isSuccessful) {
                        // A failed call reports success=false together with emailIsUsed=true.
                        reference.get()?.onEmailChecked(false, true)
                    } else {
                        // The email counts as used whenever the function returned any non-null
                        // data.
                        val emailExists = task.result?.data != null
                        reference.get()?.onEmailChecked(true, emailExists)
                    }
                }
    }

    fun checkIfPhoneIsUsedAsync(reference: WeakReference<RegistrationListener>, phone: String) {

        val data = hashMapOf("phone" to phone)

        getFunctions()!!.getHttpsCallable(FUNCTION_CHECK_PHONE)
                .call(data)
                .continueWith { task ->
                    if (!task.isSuccessful) {
                        // Same contract as the email check: a failed call gives (false, true), and
                        // otherwise any non-null response means the phone is taken.
                        reference.get()?.onPhoneChecked(false, true)
                    } else {
                        val phoneExists = task.result?.data != null
                        reference.get()?.onPhoneChecked(true, phoneExists)
                    }
                }
    }

    /**
     * Runs on an AsyncTask background thread. It sleeps 5 s, reloads the current user and re-reads
     * isEmailVerified, repeating until the email is verified or the timeout passes, so checks
     * happen at about 5, 10, 15 s and so on.
     */
    fun verifyEmailAsync(reference: WeakReference<RegistrationListener>) {
        AsyncTask.execute {
            var isEmailVerified = false
            var isTimeout: Boolean
            val startTime = System.currentTimeMillis()
            do {
                // Sleeping before the first check means the loop body always runs at least once,
                // even for an already verified user.
                Thread.sleep(DELAY_EMAIL_CONFIRMATION_CHECK)
                isTimeout = System.currentTimeMillis() - startTime > TIMEOUT_EMAIL_CONFIRMATION

                // reload() starts an asynchronous refresh of the cached user, and the next line
                // reads whatever the cache holds, so a confirmation can surface one poll later.
                getAuth()?.currentUser?.reload()

                isEmailVerified = getAuth()?.currentUser?.isEmailVerified ?: false

            } while (!isTimeout && !isEmailVerified)

            // Posted to the main looper so the listener can update views. Success is always true,
            // and verified is false only after the timeout.
            Handler(Looper.getMainLooper()).post {
                reference.get()?.onEmailVerified(true, isEmailVerified)
            }
        }
    }

    /**
     * Sends an SMS to the number already on the signed-in account. With no user or no phone, an
     * empty string is passed on.
     */
    fun sendLoginVerificationCodeAsync(reference: WeakReference<LoginListener>) {

        val phoneNumber: String = getAuth()?.currentUser?.phoneNumber ?: ""


        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // This callback will be invoked in two situations:
            // 1 - Instant verification. In some cases the phone number can be instantly
            //     verified without needing to send or enter a verification code.
            // 2 - Auto-retrieval. On some devices Google Play services can automatically
            //     detect the incoming verification SMS and perform verification without
            //     user action.

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                // Instant or auto-retrieved verification is reported as success with
                // codeSend=false.
                reference.get()?.onLoginCodeVerified(true, false, null)
                Timber.d("OnVerificationCompleted")
            }

            override fun onVerificationFailed(e: FirebaseException) {
                reference.get()?.onLoginCodeVerified(false, false, e)
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(verificationId, token)

                reference.get()?.onLoginCodeVerified(false, true, null)
                // verifyLoginCode reads this value, so it must not be called until this callback
                // has run.
                this@AuthenticationHandler.verificationId = verificationId
            }
        }

        // 120 s is the auto-retrieval timeout. The listener must be a live Activity, because the
        // dereferenced weak reference is cast to Activity to scope the callbacks.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber,
                120,
                TimeUnit.SECONDS,
                reference.get() as Activity, callbacks)
    }


    /**
     * Registration counterpart of the login sender. Send success or failure goes to
     * onPhoneCodeSent, while instant verification reports onPhoneNumberVerified(true, true)
     * without calling linkWithCredential.
     */
    fun sendPhoneVerificationCodeAsync(reference: WeakReference<RegistrationListener>, phoneNumber: String) {


        val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // This callback will be invoked in two situations:
            // 1 - Instant verification. In some cases the phone number can be instantly
            //     verified without needing to send or enter a verification code.
            // 2 - Auto-retrieval. On some devices Google Play services can automatically
            //     detect the incoming verification SMS and perform verification without
            //     user action.

            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                reference.get()?.onPhoneNumberVerified(true, true)
                Timber.d("OnVerificationCompleted")
            }

            override fun onVerificationFailed(e: FirebaseException) {
                reference.get()?.onPhoneCodeSent(false)
            }

            override fun onCodeSent(verificationId: String, token: PhoneAuthProvider.ForceResendingToken) {
                super.onCodeSent(verificationId, token)
                // The ID is saved before the listener hears of the send, so a listener that
                // immediately calls verifyPhoneNumber finds it set.
                this@AuthenticationHandler.verificationId = verificationId
                reference.get()?.onPhoneCodeSent(true)
            }
        }

        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber,
                120,
                TimeUnit.SECONDS,
                reference.get() as Activity,
                callbacks)
    }

    fun verifyLoginCode(reference: WeakReference<LoginListener>, verificationCode: String) {

        // verificationId must already have been set by an onCodeSent callback. The credential
        // pairs it with the code the user typed.
        val credential = PhoneAuthProvider.getCredential(verificationId!!, verificationCode)

        // Sign in user with credentials
        getAuth()?.signInWithCredential(credential)
                ?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Both outcomes report codeSend=true. A failure carries the task
                        // exception, for example when the code is wrong.
                        reference.get()?.onLoginCodeVerified(true, true, null)

                    } else {
                        reference.get()?.onLoginCodeVerified(false, true, task.exception)
                    }
                }
    }

    /**
     * Links the phone credential to the email account created earlier. With no stored
     * verificationId or no signed-in user, nothing happens and no callback fires.
     */
    fun verifyPhoneNumber(reference: WeakReference<RegistrationListener>, verificationCode: String) {

        verificationId?.let {
            val credential = PhoneAuthProvider.getCredential(it, verificationCode)

            getAuth()?.currentUser?.linkWithCredential(credential)
                    ?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            // The first flag is true in both branches; only the second tells
                            // whether linking succeeded.
                            reference.get()?.onPhoneNumberVerified(true, true)
                        } else {
                            reference.get()?.onPhoneNumberVerified(true, false)
                        }
                    }
        }
    }

    /**
     * On success the Auth language is set to the device language before the verification email is
     * requested, so the email is localised. The listener is then told registration completed
     * without waiting for the email to be sent.
     */
    fun registerUserAsync(reference: WeakReference<RegistrationListener>, email: String, password: String) {

        getAuth()!!.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        getAuth()?.setLanguageCode(Locale.getDefault().language)
                        getAuth()?.currentUser?.sendEmailVerification()
                        reference.get()?.onRegistrationCompleted(true, null)
                    } else {
                        reference.get()?.onRegistrationCompleted(false, task.exception)
                    }
                }
    }

    fun registerUserInfoAsync(reference: WeakReference<RegistrationListener>, name: String, surname: String, pushToken: String) {

        val email = getAuth()!!.currentUser?.email
        val phone = getAuth()!!.currentUser?.phoneNumber

        // A user ID, an email and a linked phone are all required. If any is missing, failure is
        // reported without calling the backend.
        if (userId == null || email.isNullOrEmpty() || phone.isNullOrEmpty()) {
            reference.get()?.onUserInfoRegistered(false)
        } else {

            // Both email sources read the current user's address. The reply to addUser is expected
            // to be a map holding beacon_code.
            val data = hashMapOf(
                    "auth_id" to userId,
                    "email" to AuthenticationHandler.email,
                    "phone" to phone,
                    "name" to name,
                    "surname" to surname,
                    "pushToken" to pushToken)

            getFunctions()!!.getHttpsCallable(FUNCTION_ADD_USER)
                    .call(data)
                    .continueWith { task ->
                        if (!task.isSuccessful) {
                            reference.get()?.onUserInfoRegistered(false)
                        } else {
                            // beacon_code may arrive as an Int or a Long. Both branches store the
                            // same values, and a zero code counts as a failed registration with
                            // nothing saved.
                            val data = task.result?.data as HashMap<*, *>
                            when (val beaconCode = data["beacon_code"]) {
                                is Int -> {
                                    if (beaconCode != 0) {
                                        // WEUtils splits the code into a major and minor pair,
                                        // which are stored with the profile fields that the name
                                        // and surname getters read.
                                        val (beaconMajor, beaconMinor) = WEUtils.getMajorAndMinor(beaconCode)
                                        PrefsHandler.setStringPref(StringPref.NAME, name)
                                        PrefsHandler.setStringPref(StringPref.SURNAME, surname)
                                        PrefsHandler.setStringPref(StringPref.BEACON_CODE, beaconCode.toString())
                                        PrefsHandler.setIntPref(IntPref.BEACON_MAJOR, beaconMajor)
                                        PrefsHandler.setIntPref(IntPref.BEACON_MINOR, beaconMinor)
                                        PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, pushToken)
                                        reference.get()?.onUserInfoRegistered(true)
                                    }
                                    else {
                                        reference.get()?.onUserInfoRegistered(false)
                                    }
                                }
                                else -> {
                                    // Any value that is not an Int is cast to Long here.
                                    beaconCode as Long
                                    if (beaconCode != 0L) {
                                        val (beaconMajor, beaconMinor) = WEUtils.getMajorAndMinor(beaconCode)
                                        PrefsHandler.setStringPref(StringPref.NAME, name)
                                        PrefsHandler.setStringPref(StringPref.SURNAME, surname)
                                        PrefsHandler.setStringPref(StringPref.BEACON_CODE, beaconCode.toString())
                                        PrefsHandler.setIntPref(IntPref.BEACON_MAJOR, beaconMajor)
                                        PrefsHandler.setIntPref(IntPref.BEACON_MINOR, beaconMinor)
                                        PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, pushToken)
                                        reference.get()?.onUserInfoRegistered(true)
                                    }
                                    else {
                                        reference.get()?.onUserInfoRegistered(false)
                                    }
                                }
                            }
                        }
                    }
        }
    }

    /**
     * Sign-in alone does not complete the login. Success continues to getUserInfo, which finishes
     * only if the stored profile is complete.
     */
    fun logUserInAsync(reference: WeakReference<LoginListener>, email: String, password: String) {

        getAuth()!!.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    getUserInfo(reference)
                } else {
                    reference.get()?.onLoginCompleted(false, task.exception)
                }
            }
    }

    private fun getUserInfo(reference: WeakReference<LoginListener>) {

        // With no signed-in user, or if the Firestore read fails (it is only logged), the listener
        // receives no onLoginCompleted call.
        userId?.let {

            Firebase.firestore
                .collection(FIREBASE_COLLECTION_USERS)
                .document(it)
                .get()
                .addOnSuccessListener { document ->
                    val name = document.getString(FIREBASE_KEY_NAME)
                    val surname = document.getString(FIREBASE_KEY_SURNAME)
                    val phone = document.getString(FIREBASE_KEY_PHONE)
                    // Read as a Long, the type Firestore returns for integer fields.
                    val beaconCode = document[FIREBASE_KEY_BEACON_CODE] as Long
                    val pushToken = document.getString(FIREBASE_KEY_PUSH_TOKEN)

                    // A missing field or a zero beacon code wipes local preferences and reports
                    // failure with no exception. The Firebase session itself stays signed in.
                    if (name == null || surname == null || phone == null || pushToken == null || beaconCode == 0L) {
                        PrefsHandler.clearPreferences()
                        reference.get()?.onLoginCompleted(false, null)
                    }
                    else {
                        val (beaconMajor, beaconMinor) = WEUtils.getMajorAndMinor(beaconCode)

                        PrefsHandler.setStringPref(StringPref.NAME, name)
                        PrefsHandler.setStringPref(StringPref.SURNAME, surname)
                        PrefsHandler.setIntPref(IntPref.BEACON_MAJOR, beaconMajor)
                        PrefsHandler.setIntPref(IntPref.BEACON_MINOR, beaconMinor)
                        PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, pushToken)
                        // The SMS code is requested before onLoginCompleted(true), so the second
                        // login step arrives later through onLoginCodeVerified.
                        sendLoginVerificationCodeAsync(reference)
                        reference.get()?.onLoginCompleted(true, null)
                    }
                }
                .addOnFailureListener { e ->
                    Timber.e(e)
                }
        }
    }

    /**
     * Clears both this app's preferences and the separate beacon module preferences.
     */
    fun logUserOut() {
        getAuth()?.signOut()
        PrefsHandler.clearPreferences()
        com.raltalin.beacon.PrefsHandler.clearPreferences()
    }

    /**
     * Firestore is emptied first, and the local token only after that succeeds. A failure leaves
     * the local token unchanged.
     */
    fun resetPushToken() {
        val pushData = hashMapOf<String, Any>(FIREBASE_KEY_PUSH_TOKEN to "")
        val usersRef = Firebase.firestore.collection(FIREBASE_COLLECTION_USERS)
        usersRef.document(userId!!)
                .update(pushData)
                .addOnSuccessListener {
                        PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, "")
                }
                .addOnFailureListener {}
    }

    fun setUserLang() {
        val locale = Locale.getDefault()
        // Only Italian is kept, and any other device language is stored as "en"; for example, a
        // French locale yields "en".
        val lang = if (locale.language == "it") locale.language else "en"

        val langData = hashMapOf<String, Any>("lang" to lang)
        val usersRef = Firebase.firestore.collection(FIREBASE_COLLECTION_USERS)
        usersRef.document(userId!!)
                .update(langData)
                .addOnSuccessListener {}
                .addOnFailureListener {}
    }

    /**
     * Firebase requires a recent sign-in before a password change, so the user is reauthenticated
     * with the current credentials first. A failed reauthentication reports false and skips the
     * update.
     */
    fun changePassword(reference: WeakReference<UpdateListener>, email: String, password: String, newPassword: String) {

        val credential = EmailAuthProvider.getCredential(email, password)
        getAuth()?.currentUser?.reauthenticate(credential)
            ?.addOnCompleteListener { reauthTask ->
                if (reauthTask.isSuccessful) {
                    getAuth()?.currentUser?.updatePassword(newPassword)!!
                        .addOnCompleteListener { updateTask ->
                            reference.get()?.onUpdatePasswordCompleted(updateTask.isSuccessful)
                        }
                } else {
                    reference.get()?.onUpdatePasswordCompleted(reauthTask.isSuccessful)
                }
            }
    }

    fun updateUserNameSurname(reference: WeakReference<UpdateListener>, name: String, surname: String) {

        // user_id is null when nobody is signed in, hence the nullable value type of the map.
        val data = hashMapOf<String, Any?>(
            "name" to name,
            "surname" to surname,
            "user_id" to userId)

            getFunctions()!!.getHttpsCallable(FUNCTION_UPDATE_NAME_SURNAME)
                .call(data)
                .continueWith { task ->
                    if (task.isSuccessful) {
                        PrefsHandler.setStringPref(StringPref.NAME, name)
                        PrefsHandler.setStringPref(StringPref.SURNAME, surname)
                    }
                    // Local name and surname change only when the call succeeded, but the listener
                    // hears the result either way.
                    reference.get()?.onUpdateCompleted(task.isSuccessful)
                }
    }

    /**
     * Fetches the instance ID token, writes it to the user's Firestore document, and caches it
     * locally only after that write succeeds. If fetching the token fails, the listener is not
     * called.
     */
    fun createPushToken(reference: WeakReference<TokenListener>) {

        val instance = FirebaseInstanceId.getInstance()
        instance.instanceId.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val newToken: String = task.result?.token.toString()
                    val pushData = hashMapOf<String, Any>(FIREBASE_KEY_PUSH_TOKEN to newToken)
                    val usersRef = Firebase.firestore.collection(FIREBASE_COLLECTION_USERS)
                    usersRef.document(userId!!)
                        .update(pushData)
                        .addOnSuccessListener {
                            PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, newToken)
                            reference.get()?.onTokenCreated(true, newToken)
                        }
                        .addOnFailureListener {
                            reference.get()?.onTokenCreated(false, newToken)
                        }
                }
            }
    }

    /**
     * PushNotificationService.onNewToken calls this. Tokens that arrive before sign-in are
     * skipped, and nothing is reported back.
     */
    fun updatePushToken(token: String) {

        // Runs only for a signed-in user.
        if (isUserLoggedIn) {
            val pushData = hashMapOf<String, Any>(FIREBASE_KEY_PUSH_TOKEN to token)
            val usersRef = Firebase.firestore.collection(FIREBASE_COLLECTION_USERS)
            usersRef.document(userId!!)
                .update(pushData)
                .addOnSuccessListener {
                    PrefsHandler.setStringPref(StringPref.PUSH_TOKEN, token)
                }
        }
    }

    /**
     * The language is set before sending so the reset email is localised.
     */
    fun sendResetPasswordLink(reference: WeakReference<LoginListener>, email: String) {
        getAuth()!!.setLanguageCode(Locale.getDefault().language)
        getAuth()!!.sendPasswordResetEmail(email).addOnCompleteListener { task ->
            val userExists = task.exception !is FirebaseAuthInvalidUserException &&
                task.exception !is FirebaseAuthInvalidCredentialsException
            reference.get()?.onResetPasswordLinkSent(task.isSuccessful, userExists)
        }
    }

    /**
     * In each two-flag callback, the first flag says whether the operation ran and the second
     * gives its outcome.
     */
    interface RegistrationListener {
        fun onEmailChecked(success: Boolean, emailIsUsed: Boolean)
        fun onEmailVerified(success: Boolean, verified: Boolean)
        fun onPhoneChecked(success: Boolean, phoneIsUsed: Boolean)
        fun onPhoneCodeSent(success: Boolean)
        fun onPhoneNumberVerified(success: Boolean, verified: Boolean)
        fun onRegistrationCompleted(success: Boolean, exception: Exception?)
        fun onUserInfoRegistered(success: Boolean)
    }

    interface LoginListener {
        fun onLoginCompleted(success: Boolean, exception: Exception?)
        /**
         * codeSend tells apart an SMS being sent (false, true, null), instant verification (true,
         * false, null) and the check of a typed code, which always passes codeSend=true.
         */
        fun onLoginCodeVerified(success: Boolean, codeSend: Boolean, exception: Exception?)
        fun onResetPasswordLinkSent(success: Boolean, userExists: Boolean)
    }

    interface UpdateListener {
        fun onUpdateCompleted(success: Boolean)
        fun onUpdatePasswordCompleted(success: Boolean)
    }

    interface TokenListener {
        fun onTokenCreated(success: Boolean, token: String)
    }
}
