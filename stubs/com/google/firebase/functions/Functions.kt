// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions) and the app's callables, run in memory on the Firestore stand-in.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.StandIn
import com.google.firebase.Timestamp
import com.google.firebase.auth.AuthState
import com.google.firebase.remote
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Store
import com.google.firebase.randomId
import com.google.firebase.rnd
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        @JvmStatic fun getInstance() = instance
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

/** The current user (FirebaseAuth's) is the caller. Payload and result travel as JSON does. */
class HttpsCallableReference internal constructor(private val name: String) {
    @Suppress("UNCHECKED_CAST")
    fun call(data: Any?): Task<HttpsCallableResult> = remote {
        // A null payload reaches the function as an empty map, and a list, string or number
        // payload fails the cast to Map, whereas the library sends any JSON-encodable value, null
        // included, as it is.
        HttpsCallableResult(decode(Backend.call(name, (encode(data) ?: emptyMap<String, Any?>()) as Map<String, Any?>, AuthState.current?.uid)))
    }
}

/** The payload as the server sees it: plain maps and lists; integral numbers become Long, JSON null is dropped to null. */
private fun encode(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { encode(v.opt(it)) }
    is JSONArray -> (0 until v.length()).map { encode(v.opt(it)) }
    is Map<*, *> -> v.entries.associate { it.key.toString() to encode(it.value) }
    is Iterable<*> -> v.map(::encode)
    is Double, is Float -> (v as Number).toDouble().let { if (it % 1.0 == 0.0) it.toLong() else it }
    is Number -> v.toLong()
    else -> v
}

/** The result as the client decodes it: HashMap, ArrayList, Int (Long when too big), Double, Boolean, String. */
private fun decode(v: Any?): Any? = when (v) {
    is GeoPoint -> decode(mapOf("_latitude" to v.latitude, "_longitude" to v.longitude))
    is Timestamp -> decode(mapOf("_seconds" to v.seconds, "_nanoseconds" to v.nanoseconds))
    is Map<*, *> -> v.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to decode(it.value) }
    is Iterable<*> -> v.mapTo(ArrayList()) { decode(it) }
    is Double, is Float -> (v as Number).toDouble().let { if (it % 1.0 == 0.0) decode(it.toLong()) else it }
    is Number -> v.toLong().let { if (it == it.toInt().toLong()) it.toInt() else it }
    else -> v
}

private object Backend {
    /**
     * Failures surface as a plain FirebaseException whose message begins with the code, whereas
     * the library throws FirebaseFunctionsException, which carries the code as a property.
     */
    fun fail(code: String, message: String): Nothing = throw FirebaseException("$code: $message")
    fun Map<String, Any?>.str(key: String) = this[key] as? String ?: fail("INVALID_ARGUMENT", "$key is required")
    fun Map<String, Any?>.role() = (this["role"] as? Long)?.takeIf { it in 0..3 } ?: fail("INVALID_ARGUMENT", "role must be 0..3")
    fun uid(d: Map<String, Any?>, key: String, caller: String?) =
        (d[key] as? String)?.takeIf { it != "null" } ?: caller ?: fail("UNAUTHENTICATED", "no user")
    fun clean(vararg fields: Pair<String, Any?>) = fields.filter { it.second != null }.toMap()
    fun doc(path: String) = Store.docs[path] ?: fail("NOT_FOUND", "$path does not exist")
    fun words(s: String) = s.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
    fun geo(v: Any?) = (v as Map<*, *>).let { GeoPoint((it["lat"] as Number).toDouble(), (it["lon"] as Number).toDouble()) }
    fun rules(v: Any?) = (v as Map<*, *>).let { m -> listOf("maskRequired", "distWithMask", "distWithoutMask").associateWith { m[it] } }
    fun organisation(d: Map<String, Any?>) = clean("name" to d["org_name"], "address" to d["org_address"], "phone" to d["org_phone"],
        "locality" to d["org_locality"], "postalCode" to d["org_postalCode"], "geohash" to d["org_geohash"],
        "residentsRules" to rules(d["org_residentsRules"]), "visitorsRules" to rules(d["org_visitorsRules"]),
        "position" to geo(d["org_position"]), "area" to (d["org_area"] as List<*>? ?: emptyList<Any>()).map(::geo))
    /** Paths of users/{uid}/user_organisations entries for the organisation (any user when uid is null). */
    fun userOrgs(uid: String?, org: String) = Store.docs.filter { (p, d) ->
        p.split('/').let { it.size == 4 && it[0] == "users" && (uid == null || it[1] == uid) && it[2] == "user_organisations" } && d["org_id"] == org
    }.keys
    fun found(orgs: Map<String, Map<String, Any?>>) = orgs.map { (p, o) -> o + ("documentId" to p.substringAfterLast('/')) }
    fun join(org: String, uid: String, role: Long, request: Map<String, Any?>? = null) {
        val o = doc("organisations/$org")
        val u = Store.docs["users/$uid"]
        Store.set("organisations/$org/members/$uid", clean("name" to (u?.get("name") ?: request?.get("user_name")),
            "surname" to (u?.get("surname") ?: request?.get("user_surname")), "role" to role, "status" to 1L, "joinedDate" to Timestamp.now()))
        val entries = userOrgs(uid, org)
        if (entries.isEmpty()) Store.set("users/$uid/user_organisations/${randomId(20)}", clean("org_id" to org, "role" to role, "name" to o["name"]))
        else entries.forEach { Store.merge(it, mapOf("role" to role)) }
    }

    fun call(name: String, d: Map<String, Any?>, caller: String?): Any? = when (name) {
        "checkIfEmailExists" -> AuthState.byEmail(d.str("email"))?.uid
        "checkIfPhoneExists" -> d.str("phone").let { p -> AuthState.users.firstOrNull { it.phoneNumber == p }?.uid }
        "addUser" -> {
            val used = Store.children("users").values.map { it["beacon_code"] }.toSet()
            var code: Long
            // major (high 16 bits) and minor (low 16 bits) are both even and non-zero: the app uses their low bits as flags
            do { code = ((rnd.nextInt(32767) + 1) * 2L shl 16) or ((rnd.nextInt(32767) + 1) * 2L) } while (code in used)
            Store.set("users/${d.str("auth_id")}", clean("name" to d["name"], "surname" to d["surname"], "phone" to d["phone"],
                "email" to d["email"], "pushToken" to d["pushToken"], "beacon_code" to code))
            mapOf("beacon_code" to code)
        }
        "updateUserNameAndSurname" -> {
            val uid = uid(d, "user_id", caller)
            val names = clean("name" to d.str("name"), "surname" to d.str("surname"))
            Store.merge("users/$uid", names)
            Store.docs.keys.filter { it.matches(Regex("organisations/[^/]+/members/" + Regex.escape(uid))) }.forEach { Store.merge(it, names) }
            null
        }
        "addOrganisation" -> {
            val uid = uid(d, "user_authId", caller)
            val id = randomId(20)
            Store.set("organisations/$id", organisation(d))
            Store.set("organisations/$id/members/$uid", clean("name" to d["user_name"], "surname" to d["user_surname"],
                "role" to 0L, "status" to 1L, "joinedDate" to Timestamp.now()))
            Store.set("users/$uid/user_organisations/${randomId(20)}", clean("org_id" to id, "role" to 0L, "name" to d["org_name"]))
            mapOf("org_id" to id)
        }
        "updateOrganisation" -> {
            val id = d.str("org_id")
            doc("organisations/$id")
            Store.set("organisations/$id", organisation(d))
            userOrgs(null, id).forEach { Store.merge(it, clean("name" to d["org_name"])) }
            null
        }
        "searchOrganisationsByKeywords" -> {
            val keys = words(d.str("keywords"))
            found(Store.children("organisations").filterValues { o ->
                val n = words(o["name"]?.toString() ?: "")
                keys.isNotEmpty() && keys.all { k -> n.any { it.startsWith(k) } }
            })
        }
        "searchOrganisationsByGeohash" -> {
            val g = d.str("geohash").take(5)
            found(Store.children("organisations").filterValues { g.length == 5 && (it["geohash"] as? String)?.startsWith(g) == true })
        }
        "updateUserRoleInOrganisation" -> {
            val (uid, org, role) = Triple(d.str("user_id"), d.str("org_id"), d.role())
            Store.merge("organisations/$org/members/$uid", mapOf("role" to role))
            userOrgs(uid, org).forEach { Store.merge(it, mapOf("role" to role)) }
            null
        }
        "removeUserFromOrganisation" -> {
            val (uid, org) = d.str("user_id") to d.str("org_id")
            Store.docs.remove("organisations/$org/members/$uid") ?: fail("NOT_FOUND", "$uid is not a member of $org")
            userOrgs(uid, org).forEach { Store.docs.remove(it) }
            null
        }
        "createInvite" -> {
            val org = d.str("org_id")
            doc("organisations/$org")
            var code: String
            do { code = randomId(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") } while (Store.docs.containsKey("invites/$code"))
            Store.set("invites/$code", clean("org_id" to org, "role" to d.role(), "creator_id" to d["creator_id"], "created" to Timestamp.now()))
            mapOf("inviteCode" to code)
        }
        "getInviteInfo" -> mapOf("name" to doc("organisations/${doc("invites/${d.str("inviteCode")}")["org_id"]}")["name"])
        "useInvite" -> {
            val code = d.str("inviteCode")
            val invite = Store.docs["invites/$code"]
            if (invite == null) mapOf("status" to 404)
            else {
                join(invite["org_id"] as String, uid(d, "user_id", caller), invite["role"] as Long)
                Store.docs.remove("invites/$code")
                mapOf("status" to 200)
            }
        }
        "createRequest" -> {
            doc("organisations/${d.str("org_id")}")
            Store.set("requests/${randomId(20)}", d.filterKeys { it in setOf("user_email", "org_id", "user_phone", "user_surname", "user_name") } +
                ("user_id" to uid(d, "user_id", caller)))
            null
        }
        "respondToRequest" -> {
            val (uid, org) = d.str("user_id") to d.str("org_id")
            val requests = Store.children("requests").filterValues { it["org_id"] == org && it["user_id"] == uid }
            if (requests.isEmpty()) fail("NOT_FOUND", "no request from $uid to $org")
            if (d["accepted"] == true) join(org, uid, d.role(), requests.values.first())
            requests.keys.forEach { Store.docs.remove(it) }
            null
        }
        "saveEntrance" -> {
            Store.set("entrances/${randomId(20)}", mapOf("user_id" to uid(d, "user_id", caller), "org_id" to d.str("org_id"), "date" to Timestamp.now()))
            null
        }
        "exportEntrances" -> {
            val (email, org) = d.str("email") to d.str("org_id")
            val o = doc("organisations/$org")
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            val rows = Store.children("entrances").values.filter { it["org_id"] == org }.sortedBy { (it["date"] as Timestamp).toDate() }
                .joinToString("") { e ->
                    val u = Store.docs["users/${e["user_id"]}"]
                    "\n${format.format((e["date"] as Timestamp).toDate())};${u?.get("name")};${u?.get("surname")};${e["user_id"]}"
                }
            StandIn.send(StandIn.Message("mail", email, "Entrances: ${o["name"]}", "date;name;surname;user_id$rows"))
            null
        }
        "sendInviteQRPush" -> {
            val code = d.str("inviteCode")
            doc("invites/$code")
            val token = doc("users/${d.str("user_id")}")["pushToken"] as? String
            if (token.isNullOrEmpty()) fail("FAILED_PRECONDITION", "the user has no push token")
            StandIn.send(StandIn.Message("push", token, "", "", data = mapOf("type" to "INVITE_QR_PUSH", "inviteCode" to code)))
            null
        }
        else -> fail("NOT_FOUND", "no function named $name")
    }
}
