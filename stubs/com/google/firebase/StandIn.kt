// Stand-in for Firebase core (com.google.firebase: FirebaseException, Timestamp), plus StandIn: the outbox tests read, link following, reset.
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthState
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.firestore.Store
import com.google.firebase.iid.FirebaseInstanceId
import java.util.Date
import java.util.Random

open class FirebaseException(message: String) : Exception(message)

data class Timestamp(val seconds: Long, val nanoseconds: Int) {
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), Math.floorMod(date.time, 1000L).toInt() * 1_000_000)
    fun toDate() = Date(seconds * 1000 + nanoseconds / 1_000_000)
    companion object { @JvmStatic fun now() = Timestamp(Date()) }
}

/** What the back end sent (mails, SMS codes, pushes), read by tests as a user reads an inbox; and the test's controls. */
object StandIn {
    /** kind: "mail" (to an address), "sms" (to a phone number) or "push" (to a push token, payload in data). */
    data class Message(val kind: String, val to: String, val subject: String, val body: String,
                       val link: String? = null, val data: Map<String, String> = emptyMap())

    private val box = ArrayList<Message>()
    val outbox: List<Message> get() = synchronized(this) { box.toList() }
    internal fun send(m: Message) = synchronized(this) { box.add(m) }

    /** The last value given to FirebaseAnalytics.setAnalyticsCollectionEnabled, null if never set. */
    @Volatile var analyticsCollectionEnabled: Boolean? = null
        internal set

    /** While true the phone has no network: Cloud Functions calls and Firestore reads fail. */
    @Volatile var offline = false

    /** Follows a mail's link as the user would: verifies the address, or sets [newPassword] for a reset link. */
    @JvmOverloads fun followLink(link: String, newPassword: String? = null) = synchronized(this) {
        AuthState.follow(link.substringAfter("oobCode=").substringBefore('&'), newPassword)
    }

    /** Clears accounts, signed-in user, Firestore, outbox, links, push token, analytics flag and offline. */
    fun reset() = synchronized(this) {
        box.clear(); AuthState.clear(); Store.docs.clear(); FirebaseDynamicLinks.links.clear()
        FirebaseInstanceId.token = null; analyticsCollectionEnabled = null; offline = false
    }
}

internal val rnd = Random()
internal fun randomId(n: Int, chars: String = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789") =
    String(CharArray(n) { chars[rnd.nextInt(chars.length)] })

/** Does the work now; the returned task delivers its outcome to listeners on the main thread. */
internal fun <T> done(block: () -> T): Task<T> = synchronized(StandIn) {
    try { Tasks.forResult(block()) } catch (e: Exception) { Tasks.forException<T>(e) }
}

@Suppress("UNCHECKED_CAST")
internal fun act(block: () -> Unit): Task<Void> = done<Any?> { block(); null } as Task<Void>

/** As [done], for a call that needs the server: it fails while [StandIn.offline]. */
internal fun <T> remote(block: () -> T): Task<T> = done { if (StandIn.offline) throw FirebaseException("UNAVAILABLE: no network"); block() }
