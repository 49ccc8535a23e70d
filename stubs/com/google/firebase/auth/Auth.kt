// Stand-in for Firebase Authentication (com.google.firebase.auth): email/password and phone accounts kept in memory.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import com.google.firebase.act
import com.google.firebase.done
import com.google.firebase.randomId
import com.google.firebase.rnd
import java.util.concurrent.TimeUnit

class FirebaseAuthInvalidCredentialsException(val errorCode: String, message: String) : FirebaseException(message)
class FirebaseAuthInvalidUserException(val errorCode: String, message: String) : FirebaseException(message)

open class AuthCredential internal constructor()
class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String) : AuthCredential()
private class EmailCredential(val email: String, val password: String) : AuthCredential()
class AuthResult internal constructor(val user: FirebaseUser)

object EmailAuthProvider {
    @JvmStatic fun getCredential(email: String, password: String): AuthCredential = EmailCredential(email, password)
}

internal object AuthState {
    val users = ArrayList<FirebaseUser>()
    @Volatile var current: FirebaseUser? = null
    val codes = HashMap<String, Pair<String, String>>() // verificationId -> (phone, sms code)
    val actions = HashMap<String, Pair<String, FirebaseUser>>() // oobCode -> (mode, user)
    var lang = "en"

    fun clear() { users.clear(); current = null; codes.clear(); actions.clear(); lang = "en" }
    fun byEmail(email: String?) = users.firstOrNull { it.email != null && it.email.equals(email, true) }
    fun check(email: String, password: String): FirebaseUser {
        val u = byEmail(email) ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        if (u.password != password) throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        return u
    }
    fun phoneOf(c: PhoneAuthCredential): String {
        val (phone, code) = codes[c.verificationId] ?: throw FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED", "The sms code has expired.")
        if (code != c.smsCode) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The sms verification code is invalid.")
        codes.remove(c.verificationId)
        return phone
    }
    /**
     * A phone number with no account fails here with ERROR_USER_NOT_FOUND, whereas the library's
     * signInWithCredential creates a new account for that number.
     */
    fun owner(c: AuthCredential): FirebaseUser =
        if (c is EmailCredential) check(c.email, c.password) else phoneOf(c as PhoneAuthCredential).let { p -> users.firstOrNull { it.phoneNumber == p } }
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this phone number.")
    fun newUser(email: String?, password: String?) = FirebaseUser(randomId(28), email, password).also { users += it }
    fun signIn(u: FirebaseUser): AuthResult { current = u; return AuthResult(u) }
    fun mail(u: FirebaseUser, mode: String, subject: String, text: String) {
        val code = randomId(32)
        actions[code] = mode to u
        val link = "https://auth.example/action?mode=$mode&oobCode=$code&lang=$lang"
        StandIn.send(StandIn.Message("mail", u.email!!, subject, "$text: $link", link))
    }
    fun follow(code: String, newPassword: String?) {
        val (mode, u) = actions[code] ?: throw IllegalArgumentException("This link is invalid or has already been used")
        if (mode == "verifyEmail") u.verified = true else u.password = requireNotNull(newPassword) { "a reset link needs a new password" }
        actions.remove(code)
    }
}

class FirebaseUser internal constructor(val uid: String, email: String?, @Volatile internal var password: String?) {
    @Volatile var email: String? = email
        internal set
    @Volatile var phoneNumber: String? = null
        internal set
    @Volatile internal var verified = false
    val isEmailVerified: Boolean get() = verified

    /**
     * Does nothing, where the library fetches the profile again from the server.
     */
    fun reload(): Task<Void> = act { }
    fun sendEmailVerification(): Task<Void> = act { AuthState.mail(this, "verifyEmail", "Verify your email", "Follow this link to verify your email address") }
    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = done {
        val phone = AuthState.phoneOf(credential as PhoneAuthCredential)
        // The library throws FirebaseAuthUserCollisionException here; this throws a plain
        // FirebaseException with that message.
        if (AuthState.users.any { it !== this && it.phoneNumber == phone }) throw FirebaseException("This credential is already associated with a different user account.")
        phoneNumber = phone
        AuthResult(this)
    }
    fun reauthenticate(credential: AuthCredential): Task<Void> = act {
        if (AuthState.owner(credential) !== this) throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The credential does not correspond to this user.")
    }
    /**
     * There is no recent-login check, unlike the library, which can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    fun updatePassword(password: String): Task<Void> = act { this.password = weak(password) }
}

private fun weak(password: String) = password.also {
    // The library throws its subclass FirebaseAuthWeakPasswordException; this throws the parent
    // class with the same code.
    if (it.length < 6) throw FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
}

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = AuthState.current

    fun setLanguageCode(languageCode: String) { AuthState.lang = languageCode }
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = done {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
        // The library throws FirebaseAuthUserCollisionException; this throws a plain
        // FirebaseException.
        if (AuthState.byEmail(email) != null) throw FirebaseException("The email address is already in use by another account.")
        AuthState.signIn(AuthState.newUser(email, weak(password)))
    }
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = done { AuthState.signIn(AuthState.check(email, password)) }
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = done { AuthState.signIn(AuthState.owner(credential)) }
    fun signOut() { AuthState.current = null }
    fun sendPasswordResetEmail(email: String): Task<Void> = act {
        val u = AuthState.byEmail(email) ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")
        AuthState.mail(u, "resetPassword", "Reset your password", "Follow this link to reset your password")
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance() = instance
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /** Texts a 6-digit code to the number (outbox) and reports onCodeSent on the main thread. */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity, callbacks: OnVerificationStateChangedCallbacks) {
        /**
         * timeout, unit and activity are ignored, and onVerificationCompleted is never called; the
         * library may call it after instant verification or automatic SMS retrieval.
         */
        val main = Handler(Looper.getMainLooper())
        if (!Regex("\\+[1-9][0-9]{6,14}").matches(phoneNumber)) {
            val e = FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER", "The format of the phone number provided is incorrect.")
            main.post { callbacks.onVerificationFailed(e) }
            return
        }
        val id = randomId(32)
        val code = "%06d".format(rnd.nextInt(1_000_000))
        synchronized(StandIn) {
            AuthState.codes[id] = phoneNumber to code
            StandIn.send(StandIn.Message("sms", phoneNumber, "Verification code", "$code is your verification code."))
        }
        main.post { callbacks.onCodeSent(id, ForceResendingToken()) }
    }

    companion object {
        private val instance = PhoneAuthProvider()
        @JvmStatic fun getInstance() = instance
        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
