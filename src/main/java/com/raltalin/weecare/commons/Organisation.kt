/*
 * Models an organisation: its location, geofence area, separate distancing rules for residents and
 * visitors, and its member list. Everything is Serializable so the whole graph can be deep-copied.
 * The companion keeps two process-wide instances: one for the organisation being worked on and one
 * for the user's own. The create calls replace these instances wholesale, and the get calls read
 * them; both start as empty default objects. Role ids convert both ways with the Role enum, with
 * ADMINISTRATOR as 0 and as the fallback.
 */
package com.raltalin.weecare.commons

import android.os.Parcel
import com.google.android.gms.maps.model.LatLng
import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import java.io.Serializable

class Organisation() : Serializable {
    enum class Role : Serializable {
        RESIDENT,
        VISITOR,
        RECEPTIONIST,
        ADMINISTRATOR
    }

    var id: String = ""
    var name: String = ""
    var role: Role = Role.ADMINISTRATOR
    var address: String = ""
    var phone: String = ""
    /**
     * position and geoHash stay null until assigned.
     */
    var position: LatLng? = null
    var geoHash: String? = null
    var area: List<LatLng> = ArrayList()
    var rulesResident: Rules = Rules()
    var rulesVisitor: Rules = Rules()
    var memberList: ArrayList<Member> = ArrayList()

    var postalCode: String? = null
    var locality: String? = null

    class Rules : Serializable {
        var maskRequired: Boolean = false
        var distWithMask: Int = 0
        var distWithoutMask: Int = 0
    }

    companion object {
        /**
         * Starting with default objects means getInstance and getUserInstance never return null,
         * even before any create call.
         */
        private var organisationInstance: Organisation = Organisation()
        private var userOrganisationInstance: Organisation = Organisation()

        fun createInstance(organisation: Organisation) {
            // Stores the reference, not a copy, so later edits through either reference affect the
            // shared instance.
            organisationInstance = organisation
        }

        fun getInstance(): Organisation {
            return organisationInstance
        }

        fun createUserInstance(organisation: Organisation) {
            userOrganisationInstance = organisation
        }

        fun getUserInstance(): Organisation {
            return userOrganisationInstance
        }

        fun getRoleById(id: String): Role {
            // id.toInt() throws NumberFormatException on non-numeric input. Ids outside 1–3, such
            // as "0" or "7", give ADMINISTRATOR; for example, "2" gives RESIDENT.
            var role: Role = Role.ADMINISTRATOR
            if (id.toInt() == 1) role = Role.RECEPTIONIST
            if (id.toInt() == 2) role = Role.RESIDENT
            if (id.toInt() == 3) role = Role.VISITOR
            return role
        }

        fun getIdByRole(role: Role): Int {
            // Inverse of getRoleById: getRoleById(getIdByRole(r).toString()) returns r for every
            // role.
            var id: Int = 0
            if (role == Role.RECEPTIONIST) id = 1
            if (role == Role.RESIDENT) id = 2
            if (role == Role.VISITOR) id = 3
            return id
        }

        fun getNameByRole(role: Role): String {
            // Starts from the admin label and overwrites it for the other three roles.
            var roleName: String = WEContext.get().resources.getString(R.string.generic_admin)
            if (role == Role.RECEPTIONIST) roleName =
                WEContext.get().resources.getString(R.string.generic_receptionist)
            if (role == Role.RESIDENT) roleName =
                WEContext.get().resources.getString(R.string.generic_resident)
            if (role == Role.VISITOR) roleName =
                WEContext.get().resources.getString(R.string.generic_visitor)
            return roleName
        }
    }

    constructor(name: String, role: Role) : this() {
        this.name = name
        this.role = role
    }

    // Resident view returns every non-visitor member; otherwise only the visitors.
    fun getMemberList(residentView: Boolean): ArrayList<Member> {
        // Both lists hold the same Member references as memberList, so editing a returned member
        // changes the organisation's member.
        val memberListVisitors: ArrayList<Member> = ArrayList()
        val memberListNoVisitors: ArrayList<Member> = ArrayList()
        for (member in memberList) {
            if (member.role == Role.VISITOR) {
                memberListVisitors.add(member)
            } else {
                memberListNoVisitors.add(member)
            }
        }
        return if (residentView) memberListNoVisitors else memberListVisitors
    }

    // A deep copy (rules, area and members included), through serialisation.
    fun copy(): Organisation = Parcel.obtain().run {
        writeSerializable(this@Organisation)
        // Rewinds so readSerializable reads back the bytes just written; recycle then returns the
        // Parcel to its pool.
        setDataPosition(0)
        (readSerializable() as Organisation).also { recycle() }
    }
}
