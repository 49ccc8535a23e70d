/*
 * Models one organisation member as a Serializable record. It is built either empty and filled
 * field by field, or through the secondary constructor, which leaves inviteCode and userId unset.
 * Numeric status ids map to Status through the companion. Role and status values are turned into
 * localized labels through WEContext's resources.
 */
package com.raltalin.weecare.commons

import com.raltalin.weecare.R
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Organisation.Role
import java.io.Serializable

class Member(): Serializable{
    lateinit var name: String
    lateinit var surname: String
    var email: String = ""
    var mobileNumber: String = ""
    /**
     * lateinit: reading inviteCode or userId before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var inviteCode: String
    lateinit var userId: String

    lateinit var status: Status
    lateinit var role: Role

    enum class Status {
        PENDING, WAIT_TO_DELETE, WAIT_TO_RESPONSE, ADDED
    }

    companion object {
        /**
         * Only 0 and 2 are mapped explicitly. Any other id, for example 1 or 3, gives ADDED, and
         * no id gives WAIT_TO_RESPONSE.
         */
        fun getStatusById(id: Int): Status {
            return when (id) {
                0 -> Status.PENDING
                2 -> Status.WAIT_TO_DELETE
                else -> Status.ADDED
            }
        }
    }

    constructor(
        name: String, surname: String,
        email: String, mobileNumber: String,
        role: Role,
        status: Status
    ) : this() {
        this.name = name
        this.surname = surname
        this.email = email
        this.mobileNumber = mobileNumber
        this.role = role
        this.status = status
    }

    /**
     * Labels the role passed in, not this member's own role field.
     */
    fun getNameRole(role: Role): String {
        return when (role) {
            Role.RESIDENT -> WEContext.get().resources.getString(R.string.generic_resident)
            Role.RECEPTIONIST -> WEContext.get().resources.getString(R.string.generic_receptionist)
            Role.ADMINISTRATOR -> WEContext.get().resources.getString(R.string.generic_admin)
            Role.VISITOR -> WEContext.get().resources.getString(R.string.generic_visitor)
            else -> ""
        }
    }

    /**
     * Like getNameRole, this uses its argument rather than the member's status field.
     */
    fun getNameStatus(status: Status): String {
        return when (status) {
            Status.ADDED -> WEContext.get().resources.getString(R.string.added)
            Status.WAIT_TO_DELETE -> WEContext.get().resources.getString(R.string.cancellation_pending)
            Status.WAIT_TO_RESPONSE -> WEContext.get().resources.getString(R.string.waiting_response)
            Status.PENDING -> WEContext.get().resources.getString(R.string.registration_pending)
            else -> ""
        }
    }
}
