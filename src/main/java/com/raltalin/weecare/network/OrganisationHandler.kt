package com.raltalin.weecare.network

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.Timestamp
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import java.lang.ref.WeakReference
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * Handle web request to firebase cloud functions to manage functionality linked to organisation
 */
object OrganisationHandler {
    var isInsideOrganisation = false

    /**
     * Reference for cloud function
     */
    private var functions: FirebaseFunctions? = null

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.addOrganisation]
     */
    private const val FUNCTION_ADD_ORGANISATION = "addOrganisation"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.updateOrganisation]
     */
    private const val FUNCTION_UPDATE_ORGANISATION = "updateOrganisation"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.searchOrganisationByKeywords]
     */
    private const val FUNCTION_SEARCH_ORGANISATION_BY_KEYWORDS =
        "searchOrganisationsByKeywords"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.searchOrganisationByGeoHash]
     */
    private const val FUNCTION_SEARCH_ORGANISATION_BY_GEOHASH =
        "searchOrganisationsByGeohash"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.updateUserRoleInOrganisation]
     */
    private const val FUNCTION_UPDATE_USER_ROLE_IN_ORGANISATION =
        "updateUserRoleInOrganisation"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.removeUserFromOrganisation]
     */
    private const val FUNCTION_REMOVE_USER_FROM_ORGANISATION =
        "removeUserFromOrganisation"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.createOrganisationInvite]
     */
    private const val FUNCTION_CREATE_INVITE = "createInvite"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.useOrganisationInvite]
     */
    private const val FUNCTION_USE_INVITE = "useInvite"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.createRequestInvite]
     */
    private const val FUNCTION_CREATE_REQUEST = "createRequest"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.responseRequestOrganisation]
     */
    private const val FUNCTION_RESPOND_TO_REQUEST =
        "respondToRequest"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.saveEntranceInOrganisation]
     */
    private const val FUNCTION_SAVE_ENTRANCE = "saveEntrance"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.exportEntrances]
     */
    private const val FUNCTION_EXPORT_ENTRANCES = "exportEntrances"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.getInviteInfo]
     */
    private const val FUNCTION_INVITE_INFO = "getInviteInfo"

    /**
     * name of function in cloud used in the following function:
     * - [OrganisationHandler.sendInviteQRPush]
     */
    private const val FUNCTION_SEND_QR_PUSH = "sendInviteQRPush"

    /**
     * Get reference of used cloud functions
     */
    private fun getFunctions(): FirebaseFunctions {
        // The FirebaseFunctions instance is fetched on first use and reused for every callable
        // below.
        if (functions == null) functions = FirebaseFunctions.getInstance()
        return functions!!
    }

    /**
     * Request a web insert of a new [Organisation]
     *
     * @param organisation new [Organisation]
     */
    fun addOrganisation(organisation: Organisation) {
        // org_position is required in the payload, so nothing is sent when the position is null.
        // The caller gets no signal that the insert was skipped. The two position!! reads below
        // depend on this early return.
        if (organisation.position == null) return
        val data = JSONObject()
        val restrictions = JSONObject()
        // For residents maskRequired is always sent as false, whatever rulesResident holds. Only
        // the two distances come from the resident rules. The visitor rules below send all three
        // fields from rulesVisitor.
        restrictions.put("maskRequired", false).put(
            "distWithMask", organisation.rulesResident.distWithMask
        ).put("distWithoutMask", organisation.rulesResident.distWithoutMask)
        val suggestions = JSONObject()
        suggestions.put("maskRequired", organisation.rulesVisitor.maskRequired).put(
            "distWithMask", organisation.rulesVisitor.distWithMask
        ).put("distWithoutMask", organisation.rulesVisitor.distWithoutMask)
        // Area points are sent in list order as {"lat", "lon"} objects. For example, [(45.0, 9.0)]
        // becomes [{"lat":45.0,"lon":9.0}].
        val area = JSONArray()
        for (point in organisation.area) {
            val coord = JSONObject()
            coord.put("lat", point.latitude).put("lon", point.longitude)
            area.put(coord)
        }
        // The creating user's identity comes from AuthenticationHandler at call time, not from the
        // organisation.
        data.put("user_name", AuthenticationHandler.name)
        data.put("user_surname", AuthenticationHandler.surname)
        data.put("user_authId", AuthenticationHandler.userId)
        data.put("org_name", organisation.name)
        data.put("org_address", organisation.address)
        data.put("org_phone", organisation.phone)
        data.put("org_residentsRules", restrictions)
        data.put("org_visitorsRules", suggestions)
        data.put("org_geohash", organisation.geoHash)
        data.put(
            "org_position",
            JSONObject().put("lat", organisation.position!!.latitude).put(
                "lon", organisation.position!!.longitude
            )
        )
        data.put("org_area", area)
        data.put("org_locality", organisation.locality)
        data.put("org_postalCode", organisation.postalCode)
        // There is no listener for this call: the new id is stored in the organisation given, and
        // the outcome goes to the debug log.
        getFunctions().getHttpsCallable(FUNCTION_ADD_ORGANISATION).call(data).continueWith { task ->
            if (task.isSuccessful) {
                organisation.id = (task.result?.data as HashMap<*, *>)["org_id"].toString()
                Timber.d("organisation added")
            } else Timber.d("organisation NOT added")
        }
    }

    /**
     * Request a web update of an existing [Organisation]
     *
     * @param organisation [Organisation] to update
     */
    fun updateOrganisation(organisation: Organisation) {
        // Same rule as addOrganisation: without a position nothing is sent.
        if (organisation.position == null) return
        val data = JSONObject()
        val restrictions = JSONObject()
        restrictions.put("maskRequired", false).put(
            "distWithMask", organisation.rulesResident.distWithMask
        ).put("distWithoutMask", organisation.rulesResident.distWithoutMask)
        val suggestions = JSONObject()
        suggestions.put("maskRequired", organisation.rulesVisitor.maskRequired).put(
            "distWithMask", organisation.rulesVisitor.distWithMask
        ).put("distWithoutMask", organisation.rulesVisitor.distWithoutMask)
        val area = JSONArray()
        for (point in organisation.area) {
            val coord = JSONObject()
            coord.put("lat", point.latitude).put("lon", point.longitude)
            area.put(coord)
        }
        // The update payload identifies the organisation by org_id and carries no user fields.
        // Everything else matches the add payload, so both builders must change together when a
        // field is added.
        data.put("org_id", organisation.id)
        data.put("org_name", organisation.name)
        data.put("org_address", organisation.address)
        data.put("org_phone", organisation.phone)
        data.put("org_residentsRules", restrictions)
        data.put("org_visitorsRules", suggestions)
        data.put("org_geohash", organisation.geoHash)
        data.put(
            "org_position",
            JSONObject().put("lat", organisation.position!!.latitude).put(
                "lon", organisation.position!!.longitude
            )
        )
        data.put("org_area", area)
        data.put("org_locality", organisation.locality)
        data.put("org_postalCode", organisation.postalCode)
        // The outcome is only logged. Callers are not told whether the update succeeded.
        getFunctions().getHttpsCallable(FUNCTION_UPDATE_ORGANISATION).call(data).continueWith { task ->
            if (task.isSuccessful) Timber.d("organisation update")
            else Timber.d("organisation NOT update")
        }
    }

    /**
     * Get info from firebase firestore given an organisation ID
     *
     * @param reference listener ref
     * @param id organisation ID to be found
     */
    fun getOrganisationInfo(
        reference: WeakReference<OrganisationListenerInfo>, id: String
    ) {
        // Every Firestore read in this object reports true to its listener on success. Reads that
        // a screen waits on report false on failure, so the screen can react to it.
        Firebase.firestore.collection("organisations/").document(id).get()
            .addOnSuccessListener {
                val organisation = Organisation()
                val data = it.data!!
                organisation.id = id
                organisation.name = data["name"].toString()
                organisation.phone = data["phone"].toString()
                organisation.address = data["address"].toString()
                organisation.locality = data["locality"].toString()
                organisation.postalCode = data["postalCode"].toString()
                organisation.geoHash = data["geohash"].toString()
                // The stored area is read back through its text form rather than as typed values.
                // Removing the brackets turns the list into one string of points, each introduced
                // by the word GeoPoint.
                val areaStr = data["area"].toString().replace("[", "").replace("]", "")
                val area = arrayListOf<LatLng>()
                // Splitting on GeoPoint leaves one piece per point, in stored order. The piece
                // before the first point is empty and is skipped. For three stored points the
                // split gives four pieces, and three LatLng values are added.
                for (str in areaStr.split("GeoPoint")) {
                    if (str.isNotEmpty()) {
                        val jsonObj = JSONObject(str)
                        val latitude = jsonObj["latitude"] as Double
                        val longitude = jsonObj["longitude"] as Double
                        area.add(LatLng(latitude, longitude))
                    }
                }
                organisation.area = area
                // The position goes through the same text route as the area. Only the GeoPoint
                // prefix is removed, and the remainder is parsed as one JSONObject holding
                // latitude and longitude.
                val positionStr =
                    data["position"].toString().replace("GeoPoint", "")
                val jsonObj = JSONObject(positionStr)
                val latitude = jsonObj["latitude"] as Double
                val longitude = jsonObj["longitude"] as Double
                organisation.position = LatLng(latitude, longitude)
                // Both rule maps are turned back into JSONObject from their text form.
                // maskRequired is then read as Boolean and the two distances as Int, so these
                // fields must keep those types in the organisation document.
                val suggestions =
                    JSONObject(data["visitorsRules"].toString())
                organisation.rulesVisitor = Organisation.Rules().apply {
                    maskRequired = suggestions["maskRequired"] as Boolean
                    distWithoutMask = suggestions["distWithoutMask"] as Int
                    distWithMask = suggestions["distWithMask"] as Int
                }
                val restrictions = JSONObject(
                    data["residentsRules"].toString()
                )
                organisation.rulesResident = Organisation.Rules().apply {
                    maskRequired = restrictions["maskRequired"] as Boolean
                    distWithoutMask = restrictions["distWithoutMask"] as Int
                    distWithMask = restrictions["distWithMask"] as Int
                }
                // All results go through weak references. If the listener has already been
                // collected, the result is dropped without notice.
                reference.get()?.onOrganisationInfo(true, organisation)
            }.addOnFailureListener { e -> Timber.e(e); reference.get()?.onOrganisationInfo(false, Organisation()) }
    }

    /**
     * Get all user member of an organisation
     *
     * @param reference listener ref
     * @param id organisation ID to be found
     */
    fun getOrganisationMember(
        reference: WeakReference<OrganisationListenerInfo>, id: String
    ) {
        // A fresh list is built on each call, so results from earlier calls never mix in.
        val orgMembers = arrayListOf<Member>()
        Firebase.firestore.collection("organisations/").document(id)
            .collection("members").get().addOnSuccessListener {
                for (doc in it) {
                    val member = Member()
                    member.userId = doc.id
                    member.name = doc.data["name"].toString()
                    member.surname = doc.data["surname"].toString()
                    member.role = Organisation.getRoleById(doc.data["role"].toString())
                    // The status field is converted through its text, so a stored number 2 becomes
                    // "2", then 2L, then 2 before the lookup. The role is looked up by its text
                    // instead.
                    member.status =
                        Member.getStatusById(doc.data["status"].toString().toLong().toInt())
                    orgMembers.add(member)
                }
                reference.get()?.onOrganisationMembers(true, orgMembers)
            }.addOnFailureListener { e -> Timber.e(e) }
    }

    /**
     * Get all [Organisation] reference of a user-member
     *
     * @param reference listener ref
     */
    fun getUserOrganisation(reference: WeakReference<OrganisationListenerInfo>) {
        val userOrg = arrayListOf<Organisation>()
        // The memberships are read from the signed-in user's own user_organisations subcollection.
        // Each entry supplies only id, role and name, and the rest of the Organisation keeps its
        // defaults.
        Firebase.firestore.collection("users/" + AuthenticationHandler.userId + "/user_organisations")
            .get().addOnSuccessListener {
                for (doc in it) {
                    val organisation = Organisation()
                    organisation.id = doc.data["org_id"].toString()
                    organisation.role = Organisation.getRoleById(doc.data["role"].toString())
                    organisation.name = doc.data["name"].toString()
                    userOrg.add(organisation)
                }
                reference.get()?.onUserOrganisationList(true, userOrg)
            }.addOnFailureListener { reference.get()?.onUserOrganisationList(false, userOrg) }
    }

    /**
     * Search for an organisation by keywork
     *
     * @param reference listener ref
     * @param keywords keyword of organisation to be found
     */
    fun searchOrganisationByKeywords(
        reference: WeakReference<OrganisationListenerSearch>, keywords: String
    ) {
        val data = JSONObject()
        data.put("keywords", keywords)
        // The callable's data is handed over as a list of raw maps without being turned into
        // Organisation objects. The listener reads those keys itself.
        getFunctions().getHttpsCallable(FUNCTION_SEARCH_ORGANISATION_BY_KEYWORDS).call(data)
            .continueWith { task ->
                reference.get()?.onSearchOrganisationList(task.isSuccessful,
                    if (task.isSuccessful) task.result?.data as ArrayList<HashMap<String, Any>> else arrayListOf()
                )
            }
    }

    /**
     * Search for an organisation by geohash
     *
     * @param reference listener ref
     * @param geoHash geohash of organisation to be found
     */
    fun searchOrganisationByGeoHash(
        reference: WeakReference<OrganisationListenerSearch>, geoHash: String
    ) {
        val data = JSONObject()
        data.put("geohash", geoHash)
        getFunctions().getHttpsCallable(FUNCTION_SEARCH_ORGANISATION_BY_GEOHASH).call(data)
            .continueWith { task ->
                reference.get()?.onSearchOrganisationList(task.isSuccessful,
                    if (task.isSuccessful) task.result?.data as ArrayList<HashMap<String, Any>> else arrayListOf()
                )
            }
    }

    /**
     * Request a web update of a user role inside an organisation
     *
     * @param reference listener ref
     * @param userId authId of the user-member to update
     * @param organisationId ID of organisation in which user update role
     * @param role [Organisation.Role]
     */
    fun updateUserRoleInOrganisation(
        reference: WeakReference<MemberListenerInfo>,
        userId: String,
        organisationId: String,
        role: Int
    ) {
        val data = JSONObject()
        data.put("user_id", userId)
        data.put("role", role)
        data.put("org_id", organisationId)
        getFunctions().getHttpsCallable(FUNCTION_UPDATE_USER_ROLE_IN_ORGANISATION).call(data)
            .continueWith { task ->
                reference.get()?.onMemberRoleUpdate(task.isSuccessful)
            }
    }

    /**
     * Request a web delete of a user inside an organisation
     *
     * @param reference listener ref
     * @param userId authId of the user-member to remove
     * @param organisationId ID of organisation in which user is removed
     */
    fun removeUserFromOrganisation(
        reference: WeakReference<MemberListenerInfo>,
        userId: String,
        organisationId: String
    ) {
        val data = JSONObject()
        data.put("user_id", userId)
        data.put("org_id", organisationId)
        getFunctions().getHttpsCallable(FUNCTION_REMOVE_USER_FROM_ORGANISATION).call(data)
            .continueWith { task ->
                reference.get()?.onMemberAskRemove(task.isSuccessful)
            }
    }

    /**
     * Get user info
     *
     * @param reference listener ref
     * @param member user-member to find
     */
    fun getMemberInfo(reference: WeakReference<MemberListenerInfo>, member: Member) {
        Firebase.firestore.collection("users/").document(member.userId).get()
            .addOnSuccessListener {
                val snapshot = it.data ?: run {
                    reference.get()?.onMemberInfo(false, member)
                    return@addOnSuccessListener
                }
                // The member passed in is filled in place, and the same instance goes back to the
                // listener. email, name, surname and phone are read as String.
                member.apply {
                    email = snapshot["email"] as String
                    name = snapshot["name"] as String
                    surname = snapshot["surname"] as String
                    mobileNumber = snapshot["phone"] as String
                }
                reference.get()?.onMemberInfo(true, member)
            }.addOnFailureListener { reference.get()?.onMemberInfo(false, member) }
    }

    /**
     * get user joined date
     *
     * @param reference listener ref
     * @param userId user id of user to find
     * @param organisationId organisation id from which find user
     */
    fun getJoinedDate(
        reference: WeakReference<MemberListenerInfo>,
        userId: String,
        organisationId: String
    ) {
        Firebase.firestore.collection("organisations/").document(organisationId)
            .collection("members").document(userId).get().addOnSuccessListener {
                // A member document without joinedDate still reports success, with a null date.
                if (it.contains("joinedDate")) {
                    val joinedDate = it["joinedDate"] as Timestamp
                    reference.get()?.onMemberJoinedDate(true, joinedDate.toDate())
                } else reference.get()?.onMemberJoinedDate(true, null)
            }.addOnFailureListener { reference.get()?.onMemberJoinedDate(false, null) }
    }

    /**
     * Request create user-member invite to an organisation, it returns invite code to join organisation
     *
     * @param reference listener ref
     * @param userId user creating invite
     * @param orgId organisation id from which user is invited
     * @param role organisation role which user will get
     */
    fun createOrganisationInvite(
        reference: WeakReference<MemberInviteInfo>,
        userId: String,
        orgId: String,
        role: Int
    ) {
        val data = JSONObject()
        data.put("creator_id", userId)
        data.put("org_id", orgId)
        data.put("role", role)
        getFunctions().getHttpsCallable(FUNCTION_CREATE_INVITE).call(data).continueWith { task ->
            // A failed call has no result to read: the listener gets false and an empty code.
            val inviteCode = if (task.isSuccessful) (task.result?.data as HashMap<*, *>)["inviteCode"].toString() else ""
            reference.get()?.onCreateInvite(task.isSuccessful, inviteCode)
        }
    }

    /**
     * Request user to join in organisation
     *
     * @param reference listener ref
     * @param userId user authId which join organisation
     * @param inviteCode invitation code to join organisation
     */
    fun useOrganisationInvite(
        reference: WeakReference<MemberInviteInfo>, userId: String, inviteCode: String
    ) {
        val data = JSONObject()
        data.put("user_id", userId)
        data.put("inviteCode", inviteCode)
        getFunctions().getHttpsCallable(FUNCTION_USE_INVITE).call(data).continueWith { task ->
            // A failed call (no network, a server error) has no result to read and reports false.
            if (!task.isSuccessful) return@continueWith reference.get()?.onUseInvite(false)
            val res = task.result?.data
            // The callable result is reparsed from its text form. Only a "status" value equal to
            // 200 reports success, and any other value reports false.
            val resultData = JSONObject(res.toString())
            val status = resultData["status"]
            if (status == 200) reference.get()?.onUseInvite(true)
            else reference.get()?.onUseInvite(false)
        }
    }

    /**
     * Request to receive invite to join organisation
     *
     * @param reference listener ref
     * @param orgId organisation id to request to join
     */
    fun createRequestInvite(reference: WeakReference<OrganisationListenerInfo>, orgId: String) {
        val data = JSONObject()
        data.put("user_email", AuthenticationHandler.email)
        // The request carries the signed-in user's email, phone and name as read from
        // AuthenticationHandler at call time. getRequestOrganisation later reads these same fields
        // back.
        data.put("org_id", orgId)
        data.put("user_phone", AuthenticationHandler.phone)
        data.put("user_surname", AuthenticationHandler.surname)
        data.put("user_id", AuthenticationHandler.userId)
        data.put("user_name", AuthenticationHandler.name)
        getFunctions().getHttpsCallable(FUNCTION_CREATE_REQUEST).call(data).continueWith { task ->
            reference.get()?.onSendInviteRequest(task.isSuccessful)
        }
    }

    /**
     * Get user requested for join in organisation
     *
     * @param reference listener ref
     * @param orgId organisation id in which get join request
     */
    fun getRequestOrganisation(reference: WeakReference<OrganisationRequestListener>, orgId: String) {
        Firebase.firestore.collection("requests")
            .whereEqualTo("org_id", orgId).get().addOnSuccessListener {
                val members = arrayListOf<Member>()
                for (doc in it.documents) {
                    val member = Member()
                    member.email = doc["user_email"].toString()
                    member.userId = doc["user_id"].toString()
                    member.name = doc["user_name"].toString()
                    member.mobileNumber = doc["user_phone"].toString()
                    member.surname = doc["user_surname"].toString()
                    // The status and role here are fixed for every pending request and are not
                    // read from the document. The role actually granted is chosen later by the
                    // idRole passed to responseRequestOrganisation.
                    member.status = Member.Status.WAIT_TO_RESPONSE
                    member.role = Organisation.Role.VISITOR
                    members.add(member)
                }
                reference.get()?.onOrganisationGetRequest(true, members)
            }.addOnFailureListener { reference.get()?.onOrganisationGetRequest(false, arrayListOf()) }
    }

    /**
     * Request response for user request invite
     *
     * @param reference listener ref
     * @param response is user invite accepted or reject
     * @param idRole role which user will get if it will accepted invite
     * @param orgId organisation id in which invite is open
     * @param userId authId if user which send invite request
     */
    fun responseRequestOrganisation(
        reference: WeakReference<OrganisationRequestListener>, response: Boolean, idRole: Int, orgId: String, userId: String
    ) {
        val data = JSONObject()
        // accepted carries the accept or reject decision. The role is sent in both cases.
        data.put("org_id", orgId)
        data.put("accepted", response)
        data.put("role", idRole)
        data.put("user_id", userId)
        getFunctions().getHttpsCallable(FUNCTION_RESPOND_TO_REQUEST).call(data)
            .continueWith { task ->
                reference.get()?.onOrganisationResponseRequest(task.isSuccessful)
            }
    }

    /**
     * Check if currently connected user has request to join specific organisation
     *
     * @param reference listener ref
     * @param orgId organisation id to check
     */
    fun checkRequestOrganisation(
        reference: WeakReference<OrganisationRequestListener>,
        orgId: String
    ) {
        Firebase.firestore.collection("requests")
            .whereEqualTo("user_id", AuthenticationHandler.userId)
            .whereEqualTo("org_id", orgId).get().addOnSuccessListener {
                val documents = it.documents
                // The flag tells whether at least one request exists from the current user for
                // this organisation. It does not tell whether the query succeeded.
                reference.get()?.onCheckOrganisationRequest(documents.isNotEmpty())
            }.addOnFailureListener { e -> Timber.e(e) }
    }

    /**
     * Save entrance to organisation
     *
     * @param orgId organisation id of the entrance
     */
    fun saveEntranceInOrganisation(orgId: String) {
        val data = JSONObject()
        data.put("user_id", AuthenticationHandler.userId)
        data.put("org_id", orgId)
        // Nothing is attached to this call, so failures are neither logged nor reported.
        getFunctions().getHttpsCallable(FUNCTION_SAVE_ENTRANCE).call(data)
    }

    /**
     * request to export entrances
     *
     * @param reference listener ref
     * @param orgId organisation id of entrances to export
     */
    fun exportEntrances(reference: WeakReference<ExportEntrancesListener>, orgId: String) {
        val data = JSONObject()
        // The export is addressed to the signed-in user's email as held by AuthenticationHandler.
        data.put("email", AuthenticationHandler.email)
        data.put("org_id", orgId)
        getFunctions().getHttpsCallable(FUNCTION_EXPORT_ENTRANCES).call(data).continueWith {
            reference.get()?.onExportSend(it.isSuccessful)
        }
    }

    /**
     * @param reference listener ref
     * @param inviteCode code of invite
     */
    fun getInviteInfo(reference: WeakReference<MemberInviteInfo>, inviteCode: String) {
        val data = JSONObject()
        data.put("inviteCode", inviteCode)
        // On failure (an unknown code) the listener gets false and an empty name. The result must
        // be a map with a String "name", which is passed on as the organisation name.
        getFunctions().getHttpsCallable(FUNCTION_INVITE_INFO).call(data).addOnSuccessListener {
            val result = (it.data!! as HashMap<*, *>)
            reference.get()?.onInviteInfo(true, result["name"]!! as String)
        }.addOnFailureListener { reference.get()?.onInviteInfo(false, "") }
    }

    /**
     * sending push to device with selected organisation
     *
     * @param reference listener ref
     * @param orgId organisation id to add device
     * @param inviteCode code of invite
     * @param userId user id
     */
    @Throws(JSONException::class)
    fun sendInviteQRPush(reference: WeakReference<MemberInviteInfo>, orgId: String, inviteCode: String, userId: String) {
        // put on org.json's JSONObject is declared to throw JSONException, which is why this
        // function carries @Throws.
        val data = JSONObject()
        data.put("inviteCode", inviteCode)
        data.put("org_id", orgId)
        data.put("user_id", userId)
        getFunctions().getHttpsCallable(FUNCTION_SEND_QR_PUSH).call(data).continueWith {
            reference.get()?.onQrPushSend(it.isSuccessful)
        }
    }

    /**
     * Listener in [OrganisationHandler] class
     */
    interface OrganisationListenerInfo {
        /**
         * Used to handles data of an [Organisation] found by [OrganisationHandler.getOrganisationInfo]
         *
         * @param success status of success ot failure of request
         * @param organisation [Organisation] found
         */
        fun onOrganisationInfo(success: Boolean, organisation: Organisation)

        /**
         * Used to handles data of an [Organisation] members found by [OrganisationHandler.getOrganisationMember]
         *
         * @param success status of success ot failure of request
         * @param memberList list of members inside an [Organisation]
         */
        fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>)

        /**
         * Used to handles data of an [Organisation] found by [OrganisationHandler.getUserOrganisation]
         *
         * @param success status of success ot failure of request
         * @param list user organisations
         */
        fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>)

        /**
         * Used to handles send of request invite of an [Organisation] requested by [OrganisationHandler.createRequestInvite]
         *
         * @param success status of success ot failure of request
         */
        fun onSendInviteRequest(success: Boolean)
    }

    /**
     * Listener for both organisation searches. It receives the raw list of maps returned by the
     * cloud function.
     */
    interface OrganisationListenerSearch {
        /**
         * Used to handles data of an [Organisation] search found by:
         * [OrganisationHandler.searchOrganisationByKeywords]
         * [OrganisationHandler.searchOrganisationByGeoHash]
         * @param success status of success ot failure of request
         * @param list organisations of research
         */
        @Throws(JSONException::class)
        fun onSearchOrganisationList(success: Boolean, list: ArrayList<HashMap<String, Any>>)
    }

    /**
     * Listener in [OrganisationHandler] class
     */
    interface MemberListenerInfo {

        /**
         * Used to handles data of an [Organisation] Member update found by [OrganisationHandler.updateUserRoleInOrganisation]
         *
         * @param success status of success ot failure of request
         */
        fun onMemberRoleUpdate(success: Boolean)

        /**
         * Used to handles data of an [Organisation] Member removing found by [OrganisationHandler.removeUserFromOrganisation]
         *
         * @param success status of success ot failure of request
         */
        fun onMemberAskRemove(success: Boolean)

        /**
         * Used to handles data of an [Organisation] Member info found by [OrganisationHandler.getMemberInfo]
         *
         * @param success status of success ot failure of request
         * @param member Member found
         */
        fun onMemberInfo(success: Boolean, member: Member)

        /**
         * Used to handles data of an [Organisation] Member joined date found by [OrganisationHandler.getJoinedDate]
         *
         * @param success status of success ot failure of request
         * @param date joined date of member, if there isn't any date, null will pass
         */
        fun onMemberJoinedDate(success: Boolean, date: Date?)
    }

    /**
     * Listener in [OrganisationHandler] class
     */
    interface MemberInviteInfo {
        /**
         * Used to handles data of an [Invite] creation found by [OrganisationHandler.createOrganisationInvite]
         *
         * @param success status of success ot failure of request
         * @param inviteCode invite code
         */
        @Throws(JSONException::class)
        fun onCreateInvite(success: Boolean, inviteCode: String)

        /**
         * Used to handles data of an [Invite] usage found by [OrganisationHandler.useOrganisationInvite]
         *
         * @param success status of success ot failure of request
         */
        fun onUseInvite(success: Boolean)

        /**
         * Used to handles data of an [Invite] current status found by [OrganisationHandler.getInviteInfo]
         *
         * @param success status of success ot failure of request
         * @param nameOrganisation name of the organisation of the invite
         */
        fun onInviteInfo(success: Boolean, nameOrganisation: String)

        /**
         * sending push to device with selected organisation
         *
         * @param success status of success ot failure of request
         */
        fun onQrPushSend(success: Boolean)
    }

    /**
     * Listener in [OrganisationHandler] class
     */
    interface OrganisationRequestListener {

        /**
         * Used to handle current available [Organisation] search found by [OrganisationHandler.checkRequestOrganisation]
         *
         * @param success status of success ot failure of request
         */
        fun onCheckOrganisationRequest(requestExists: Boolean)

        /**
         * Used to handle the join requests found by [OrganisationHandler.getRequestOrganisation]
         *
         * @param success status of success ot failure of request
         * @param memberList list of user requests
         */
        fun onOrganisationGetRequest(success: Boolean, memberList: ArrayList<Member>)

        /**
         * Used to handle response to the request
         *
         * @param success status of success ot failure of request
         */
        fun onOrganisationResponseRequest(success: Boolean)
    }

    /**
     * Listener in [OrganisationHandler] class
     */
    interface ExportEntrancesListener {
        /**
         * Used to check result of export
         *
         * @param success status of success ot failure of request
         */
        fun onExportSend(success: Boolean)
    }
}
