/*
 * Checks small shared rules: email validation, splitting a beacon identifier into major and minor,
 * and the numeric ids and names of organisation roles and member statuses. It also checks how an
 * organisation's rules are copied into the preferences the beacon module reads. The last test
 * saves rules through the app's PrefsHandler and reads them back through the beacon module's
 * PrefsHandler. It then clears them and checks what is removed and what is kept.
 */
package com.raltalin.weecare.commons

import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Organisation.Role
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.BoolPref
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.raltalin.beacon.PrefsHandler as BeaconPrefs

@RunWith(RobolectricTestRunner::class)
class CommonRulesTest {
    @Before fun setUp() = TestSupport.reset()

    @Test fun weUtils_emailCheckAndBeaconMajorMinor() {
        // Leading and trailing spaces are accepted; a space inside, a missing part or a second @
        // is not.
        for (ok in listOf("anna@example.com", " a.b@mail.example.it ")) assertTrue(ok, WEUtils.validateEmail(ok))
        for (bad in listOf("", "anna", "anna@example", "anna@example.", "@example.com", "an na@example.com", "a@b@example.com"))
            assertFalse(bad, WEUtils.validateEmail(bad))
        // The high 16 bits are the major and the low 16 bits the minor. For example, 0x00010002
        // gives 1 and 2, 0xFFFEFFFE gives 65534 and 65534, and 40000 fits in the low half, so its
        // major is 0.
        assertEquals(1 to 2, WEUtils.getMajorAndMinor(0x00010002))
        assertEquals(65534 to 65534, WEUtils.getMajorAndMinor(0xFFFEFFFEL))
        assertEquals(0 to 40000, WEUtils.getMajorAndMinor(40000L))
    }

    @Test fun organisationRoleAndMemberStatusIds() {
        // Each role survives the trip to its id, to a string and back.
        for (role in Role.values()) assertEquals(role, Organisation.getRoleById(Organisation.getIdByRole(role).toString()))
        // The ids follow role order, from administrator (0) to visitor (3).
        assertEquals(listOf(0, 1, 2, 3), listOf(Role.ADMINISTRATOR, Role.RECEPTIONIST, Role.RESIDENT, Role.VISITOR).map { Organisation.getIdByRole(it) })
        assertEquals(WEContext.get().getString(R.string.generic_visitor), Organisation.getNameByRole(Role.VISITOR))
        // Status ids 0, 1 and 2 map to pending, added and waiting to delete.
        assertEquals(listOf(Member.Status.PENDING, Member.Status.ADDED, Member.Status.WAIT_TO_DELETE), (0..2).map { Member.getStatusById(it) })
    }

    @Test fun prefsHandler_organisationRulesSavedForTracingAndCleared() {
        val org = Organisation("Casa Serena", Role.VISITOR).apply {
            id = "org1"; rulesResident.distWithMask = 1; rulesResident.distWithoutMask = 2
            rulesVisitor.distWithMask = 3; rulesVisitor.distWithoutMask = 4; rulesVisitor.maskRequired = true
        }
        // Writes the rules into the beacon module's preferences.
        PrefsHandler.saveOrganisationRules(org)
        val keys = listOf(BeaconPrefs.IntPref.ROLE_IN_ORGANISATION, BeaconPrefs.IntPref.RESIDENT_MASK_DISTANCE, BeaconPrefs.IntPref.RESIDENT_NO_MASK_DISTANCE,
            BeaconPrefs.IntPref.VISITOR_MASK_DISTANCE, BeaconPrefs.IntPref.VISITOR_NO_MASK_DISTANCE)
        // The role is stored as its id, 3 for a visitor, followed by the resident and visitor
        // distances in order.
        assertEquals(listOf(3, 1, 2, 3, 4), keys.map { BeaconPrefs.getIntPref(it, -1) })
        assertTrue(BeaconPrefs.getBoolPref(BeaconPrefs.BoolPref.MASK_REQUIRED_FOR_VISITORS, false))
        assertEquals("org1", BeaconPrefs.getStringPref(BeaconPrefs.StringPref.ORGANISATION_ID, ""))
        PrefsHandler.clearOrganisationRules()
        // Clearing removes every rule int, so each read falls back to the -1 default.
        assertEquals(listOf(-1, -1, -1, -1, -1), keys.map { BeaconPrefs.getIntPref(it, -1) })
        assertFalse(PrefsHandler.getBoolPref(BoolPref.MASK_REQUIRED_FOR_VISITORS, false))
        // The organisation id is not cleared.
        assertEquals("org1", PrefsHandler.getStringPref(StringPref.ORGANISATION_ID, ""))
    }
}
