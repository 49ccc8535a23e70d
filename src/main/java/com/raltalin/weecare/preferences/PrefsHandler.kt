package com.raltalin.weecare.preferences

import android.content.Context
import android.content.SharedPreferences
import com.raltalin.weecare.WEContext
import com.raltalin.weecare.commons.Organisation
import java.util.Locale

/**
 * All values live in one private preferences file. Each call resolves the context again through
 * WEContext.get().
 */
object PrefsHandler {
    private const val SHARED_PREFS_NAME = "shared_prefs"
    /**
     * Enum used to store different type of integer data into the SharedPrefs.
     * The string must be used in lowercase, and will be used as key for saving the data.
     */
    enum class IntPref {
        /**
         * Keys come from names, not ordinals. Reordering constants is harmless, but renaming one
         * leaves its stored value unreachable.
         */
        BEACON_MAJOR,
        BEACON_MINOR,
        LAST_BATTERY_LEVEL,
        ROLE_IN_ORGANISATION,
        RESIDENT_MASK_DISTANCE,
        RESIDENT_NO_MASK_DISTANCE,
        VISITOR_MASK_DISTANCE,
        VISITOR_NO_MASK_DISTANCE
    }

    /**
     * Enum used to store different type of long data into the SharedPrefs.
     * The string must be used in lowercase, and will be used as key for saving the data.
     */
    enum class LongPref {
        START_TIMER_MASK,
        VALUE_TIMER_MASK
    }

    /**
     * Enum used to store different type of boolean data into the SharedPrefs.
     * The string must be used in lowercase, and will be used as key for saving the data.
     */
    enum class BoolPref {
        IS_FIRST_ACCESS,
        MASK_REQUIRED_FOR_VISITORS,
        PHONE_VERIFIED
    }

    /**
     * Enum used to store different type of string data into the SharedPrefs.
     * The string must be used in lowercase, and will be used as key for saving the data.
     */
    enum class StringPref {
        NAME,
        SURNAME,
        PUSH_TOKEN,
        BEACON_MAC,
        BEACON_CODE,
        ORGANISATION_ID,
        OLD_BEACON_MAC
    }

    /**
     * Used internally to retrieve the preference manager
     *
     * @return The SharedPreferences
     */
    private fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Used internally to format the enum preferences strings
     *
     * @param pref The Android Enum preference
     * @return The formatted string preference
     */
    private fun formatPreference(pref: Enum<*>): String {
        // The key is the constant's name in lowercase, for example IntPref.BEACON_MAJOR becomes
        // "beacon_major". Locale.ROOT keeps the key the same on devices with locale-specific
        // casing rules, such as Turkish.
        return pref.toString().lowercase(Locale.ROOT)
    }

    //Function to clean the preferences
    fun clearPreferences() {
        // This removes every key in the file, including those of all enums. apply() updates memory
        // at once and writes to disk later.
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.clear()
        editor.apply()
    }

    //Insert one boolean value in the SharedPrefs
    fun setBoolPref(pref: Enum<*>, value: Boolean) {
        // Any enum is accepted, so matching a key with its value type is the caller's job. Reading
        // a key with a different type's getter throws ClassCastException.
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.putBoolean(formatPreference(pref), value)
        editor.apply()
    }

    //Retrieve one boolean value from the SharedPrefs
    fun getBoolPref(pref: Enum<*>, defaultValue: Boolean): Boolean {
        return getSharedPrefs(WEContext.get()).getBoolean(formatPreference(pref), defaultValue)
    }

    //Insert one integer value in the SharedPrefs
    fun setIntPref(pref: Enum<*>, value: Int) {
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.putInt(formatPreference(pref), value)
        editor.apply()
    }

    //Retrieve one integer value from the SharedPrefs
    fun getIntPref(pref: Enum<*>, defaultValue: Int): Int {
        return getSharedPrefs(WEContext.get()).getInt(formatPreference(pref), defaultValue)
    }

    //Insert one float value in the SharedPrefs
    fun setFloatPref(pref: Enum<*>, value: Float) {
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.putFloat(formatPreference(pref), value)
        editor.apply()
    }

    //Retrieve one float value from the SharedPrefs
    fun getFloatPref(pref: Enum<*>, defaultValue: Float): Float {
        // There is no FloatPref enum, so any enum constant can serve as the key.
        return getSharedPrefs(WEContext.get()).getFloat(formatPreference(pref), defaultValue)
    }

    //Insert one long value in the SharedPrefs
    fun setLongPref(pref: Enum<*>, value: Long) {
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.putLong(formatPreference(pref), value)
        editor.apply()
    }

    //Retrieve one long value from the SharedPrefs
    fun getLongPref(pref: Enum<*>, defaultValue: Long): Long {
        return getSharedPrefs(WEContext.get()).getLong(formatPreference(pref), defaultValue)
    }

    //Insert one string value in the SharedPrefs
    fun setStringPref(pref: Enum<*>, value: String) {
        val editor = getSharedPrefs(WEContext.get()).edit()
        editor.putString(formatPreference(pref), value)
        editor.apply()
    }

    //Retrieve one string value from the SharedPrefs
    fun getStringPref(pref: Enum<*>, defaultValue: String): String {
        // A missing key already yields defaultValue. The fallback to an empty string only covers a
        // null coming back from the platform call.
        return getSharedPrefs(WEContext.get()).getString(formatPreference(pref), defaultValue) ?: ""
    }

    //Function to clear one value from the SharedPrefs
    private fun clearPref(pref: Enum<*>) {
        //Use commit() instead of apply() if the caller needs confirmation of how successful the operation was
        getSharedPrefs(WEContext.get()).edit().remove(formatPreference(pref)).apply()
    }

    /**
     * Each of the seven writes is a separate apply(), so a reader in between can see a mix of old
     * and new rules.
     */
    fun saveOrganisationRules(org: Organisation) {
        // The role is stored as the numeric id from Organisation.getIdByRole, not as the role
        // itself.
        val roleId = Organisation.getIdByRole(org.role)
        val residentMaskRule = org.rulesResident.distWithMask
        val residentNoMaskRule = org.rulesResident.distWithoutMask
        val visitorMaskRule = org.rulesVisitor.distWithMask
        val visitorNoMaskRule = org.rulesVisitor.distWithoutMask
        val maskRequired = org.rulesVisitor.maskRequired

        setStringPref(StringPref.ORGANISATION_ID, org.id)
        setIntPref(IntPref.ROLE_IN_ORGANISATION, roleId)
        setIntPref(IntPref.RESIDENT_MASK_DISTANCE, residentMaskRule)
        setIntPref(IntPref.RESIDENT_NO_MASK_DISTANCE, residentNoMaskRule)
        setIntPref(IntPref.VISITOR_MASK_DISTANCE, visitorMaskRule)
        setIntPref(IntPref.VISITOR_NO_MASK_DISTANCE, visitorNoMaskRule)
        setBoolPref(BoolPref.MASK_REQUIRED_FOR_VISITORS, maskRequired)
    }

    /**
     * Clears ONLY the organisation rules from the shared preferences
     */
    fun clearOrganisationRules() {
        // Unlike saveOrganisationRules, this leaves ORGANISATION_ID in place. Each key is removed
        // in its own edit.
        clearPref(IntPref.ROLE_IN_ORGANISATION)
        clearPref(IntPref.RESIDENT_MASK_DISTANCE)
        clearPref(IntPref.RESIDENT_NO_MASK_DISTANCE)
        clearPref(IntPref.VISITOR_MASK_DISTANCE)
        clearPref(IntPref.VISITOR_NO_MASK_DISTANCE)
        clearPref(BoolPref.MASK_REQUIRED_FOR_VISITORS)
    }
}
