/*
 * Reads and writes typed app settings in one private SharedPreferences file, always through the
 * context from WEContext. Each key is the lowercase name of an enum constant, so callers pass
 * constants from the nested enums rather than strings. Writes go through an editor committed with
 * apply, which updates memory at once and saves to disk in the background.
 */
package com.raltalin.beacon

import android.content.Context
import android.content.SharedPreferences
import com.raltalin.weecare.commons.WEContext
import java.util.Locale

object PrefsHandler {
    private const val SHARED_PREFS_NAME = "shared_prefs"

    private fun getSharedPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun formatPreference(pref: Enum<*>): String {
        // For example, IntPref.BEACON_MAJOR becomes "beacon_major"; Locale.ROOT keeps the key
        // independent of the device language.
        return pref.toString().lowercase(Locale.ROOT)
    }

    fun clearPreferences() {
        val sharedPrefsEditor = getSharedPrefs(WEContext.get()).edit()
        // Removes every key in the file, including beacon identity and distance settings.
        sharedPrefsEditor.clear()
        sharedPrefsEditor.apply()
    }

    fun setBoolPref(preference: Enum<*>, value: Boolean) {
        val sharedPrefsEditor = getSharedPrefs(WEContext.get()).edit()
        sharedPrefsEditor.putBoolean(formatPreference(preference), value)
        sharedPrefsEditor.apply()
    }

    fun getBoolPref(preference: Enum<*>, defaultValue: Boolean): Boolean {
        // Returns defaultValue when the key is absent; a value stored under the same key with
        // another type makes SharedPreferences throw ClassCastException.
        return getSharedPrefs(WEContext.get()).getBoolean(formatPreference(preference), defaultValue)
    }

    fun setIntPref(preference: Enum<*>, value: Int) {
        val sharedPrefsEditor = getSharedPrefs(WEContext.get()).edit()
        sharedPrefsEditor.putInt(formatPreference(preference), value)
        sharedPrefsEditor.apply()
    }

    fun getIntPref(preference: Enum<*>, defaultValue: Int): Int {
        return getSharedPrefs(WEContext.get()).getInt(formatPreference(preference), defaultValue)
    }

    fun setFloatPref(preference: Enum<*>, value: Float) {
        val sharedPrefsEditor = getSharedPrefs(WEContext.get()).edit()
        sharedPrefsEditor.putFloat(formatPreference(preference), value)
        sharedPrefsEditor.apply()
    }

    fun getFloatPref(preference: Enum<*>, defaultValue: Float): Float {
        return getSharedPrefs(WEContext.get()).getFloat(formatPreference(preference), defaultValue)
    }

    fun setStringPref(preference: Enum<*>, value: String) {
        val sharedPrefsEditor = getSharedPrefs(WEContext.get()).edit()
        sharedPrefsEditor.putString(formatPreference(preference), value)
        sharedPrefsEditor.apply()
    }

    fun getStringPref(preference: Enum<*>, defaultValue: String): String {
        // The elvis operator turns a platform null into "", so callers always get a non-null
        // String.
        return getSharedPrefs(WEContext.get()).getString(formatPreference(preference), defaultValue) ?: ""
    }

    enum class BoolPref {
        MASK_REQUIRED_FOR_VISITORS
    }
    enum class IntPref {
        /**
         * The enum type is not part of the key, so same-named constants in different enums would
         * share one entry; names must stay unique across these enums.
         */
        BEACON_MAJOR, BEACON_MINOR, LAST_BATTERY_LEVEL, ROLE_IN_ORGANISATION,
        RESIDENT_MASK_DISTANCE, RESIDENT_NO_MASK_DISTANCE, VISITOR_MASK_DISTANCE, VISITOR_NO_MASK_DISTANCE,
        TODAY_CONTACTS, CONTACTS_DAY
    }
    enum class StringPref { BEACON_MAC, BEACON_CODE, ORGANISATION_ID }
    enum class FloatPref { }
}
