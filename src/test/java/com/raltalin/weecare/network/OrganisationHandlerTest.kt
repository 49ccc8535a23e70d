/*
 * Runs under Robolectric and checks two things: that GeoHash.fromCoordinates gives the expected
 * five-character cells for known points, including the origin and both corners of the coordinate
 * range, and that OrganisationHandler reads back an organisation, its members and the signed-in
 * user's own organisations. The second test builds its data through TestSupport and fires all
 * three handler reads at one Got listener. It asserts only after TestSupport.idle(), since the
 * results come back through the listener's callbacks.
 */
package com.raltalin.weecare.network

import com.google.android.gms.maps.model.LatLng
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.Organisation.Role
import com.raltalin.weecare.utility.GeoHash
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class OrganisationHandlerTest {
    /**
     * Keeps the last value each callback hands over and ignores the success flag, so the outcome
     * of all three requests can be read from one object.
     */
    private class Got : OrganisationHandler.OrganisationListenerInfo {
        var org = Organisation(); var members = ArrayList<Member>(); var mine = ArrayList<Organisation>()
        override fun onOrganisationInfo(success: Boolean, organisation: Organisation) { org = organisation }
        override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) { members = memberList }
        override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) { mine = list }
        override fun onSendInviteRequest(success: Boolean) {}
    }

    @Test fun geoHashCells() {
        // Each point is hashed and compared as a string; (-90,-180) and (90,180) check that both
        // ends of the range give the all-'0' and all-'z' hashes.
        mapOf("u4pru" to LatLng(57.64911, 10.40744), "ezs42" to LatLng(42.605, -5.603), "r3gx2" to LatLng(-33.8688, 151.2093),
            "s0000" to LatLng(0.0, 0.0), "00000" to LatLng(-90.0, -180.0), "zzzzz" to LatLng(90.0, 180.0))
            .forEach { (hash, p) -> assertEquals(hash, GeoHash.fromCoordinates(p.latitude, p.longitude).toString()) }
    }

    @Test fun storedOrganisationMembersAndMemberLists() {
        TestSupport.reset()
        // With no arguments this signs in the user who appears below as Anna, and the organisation
        // created next lists her as ADMINISTRATOR.
        TestSupport.signedInUser()
        val id = TestSupport.organisation("Hogar Sur", -34.6037, -58.3816)
        // Bea is signed in before the join and the three reads, so getUserOrganisation returns her
        // organisations, which is only the one she joined as VISITOR.
        TestSupport.signedInUser("bea@example.com", "+393337654321", "Bea", "Bianchi")
        TestSupport.join(id, Organisation.getIdByRole(Role.VISITOR))
        val got = Got()
        OrganisationHandler.getOrganisationInfo(WeakReference(got), id)
        OrganisationHandler.getOrganisationMember(WeakReference(got), id)
        OrganisationHandler.getUserOrganisation(WeakReference(got))
        TestSupport.idle()

        val o = got.org
        // The raw Firestore document is read so that the area is checked against the stored
        // GeoPoints, turned into LatLng, rather than against a hard-coded list.
        val stored = FirebaseFirestore.getInstance().collection("organisations").document(id).get().result
        assertEquals(listOf(id, "Hogar Sur", GeoHash.fromCoordinates(-34.6037, -58.3816).toString()), listOf(o.id, o.name, o.geoHash))
        assertEquals(LatLng(-34.6037, -58.3816), o.position)
        assertEquals((stored["area"] as List<*>).map { (it as GeoPoint).run { LatLng(latitude, longitude) } }, o.area)
        // No mask is required; residents get distances 1 (with a mask) and 2 (without), and
        // visitors get 2 and 3.
        assertEquals(listOf(false, 1, 2), o.rulesResident.run { listOf(maskRequired, distWithMask, distWithoutMask) })
        assertEquals(listOf(false, 2, 3), o.rulesVisitor.run { listOf(maskRequired, distWithMask, distWithoutMask) })

        assertEquals(setOf("Anna" to Role.ADMINISTRATOR, "Bea" to Role.VISITOR), got.members.map { it.name to it.role }.toSet())
        assertEquals(setOf(Member.Status.ADDED), got.members.map { it.status }.toSet())
        assertEquals(listOf(Triple(id, "Hogar Sur", Role.VISITOR)), got.mine.map { Triple(it.id, it.name, it.role) })
        // getMemberList filters memberList, so the fetched members are copied in first; with these
        // two members, true gives the administrator and false the visitor.
        o.memberList = got.members
        assertEquals(listOf("Anna"), o.getMemberList(true).map { it.name })
        assertEquals(listOf("Bea"), o.getMemberList(false).map { it.name })
    }
}
