/*
 * Static accessors over one private SharedPreferences file, with one key per stored value. Every
 * string getter falls back to "" and the SOS flag falls back to false, so callers never get null.
 * Writes use apply, which updates the in-memory values at once and saves to disk in the
 * background, so a read right after a set sees the new value. The key names matter outside this
 * class: the tests read values by these keys, and sign-out clears this file by its name.
 */
package com.bratenex.panicapp.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Everything the app stores, in the one preferences file that signing out clears. Strings read as
 * "" when unset.
 */
public class AppPreference {

    /**
     * The same name is hard-coded in MainActivity's sign-out and in the tests' preferences(), so
     * all three must change together.
     */
    private static final String PREFERENCES = "bratenex.shapref";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String get(Context context, String key) {
        // Because of the "" default, an unset key and a key stored as "" cannot be told apart.
        return preferences(context).getString(key, "");
    }

    private static void set(Context context, String key, String value) {
        // apply saves asynchronously, so of two quick writes to one key the later one wins.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getUserID(Context context) { return get(context, "user_id"); }
    public static void setUserID(Context context, String value) { set(context, "user_id", value); }

    public static String getFullName(Context context) { return get(context, "fullname"); }
    public static void setFullName(Context context, String value) { set(context, "fullname", value); }

    public static String getEmail(Context context) { return get(context, "email"); }
    public static void setEmail(Context context, String value) { set(context, "email", value); }

    public static String getMobile(Context context) { return get(context, "mobile"); }
    public static void setMobile(Context context, String value) { set(context, "mobile", value); }

    public static String getPassword(Context context) { return get(context, "password"); }
    public static void setPassword(Context context, String value) { set(context, "password", value); }

    public static String getLanguage(Context context) { return get(context, "language"); }
    public static void setLanguage(Context context, String value) { set(context, "language", value); }

    public static String getCountry(Context context) { return get(context, "country"); }
    public static void setCountry(Context context, String value) { set(context, "country", value); }

    public static String getCompanyName(Context context) { return get(context, "company_name"); }
    public static void setCompanyName(Context context, String value) { set(context, "company_name", value); }

    public static String getToken(Context context) { return get(context, "token"); }
    public static void setToken(Context context, String value) { set(context, "token", value); }

    public static String getSmsPhoneBrazil(Context context) { return get(context, "sms_phone_brazil"); }
    public static void setSmsPhoneBrazil(Context context, String value) { set(context, "sms_phone_brazil", value); }

    public static String getSmsPhoneColombia(Context context) { return get(context, "sms_phone_colombia"); }
    public static void setSmsPhoneColombia(Context context, String value) { set(context, "sms_phone_colombia", value); }

    public static String getCentralPhoneBrazil(Context context) { return get(context, "central_phone_brazil"); }
    public static void setCentralPhoneBrazil(Context context, String value) { set(context, "central_phone_brazil", value); }

    public static String getCentralPhoneColombia(Context context) { return get(context, "central_phone_colombia"); }
    public static void setCentralPhoneColombia(Context context, String value) { set(context, "central_phone_colombia", value); }

    public static String getEmergencyContact1(Context context) { return get(context, "emergency_contact1"); }
    public static void setEmergencyContact1(Context context, String value) { set(context, "emergency_contact1", value); }

    public static String getEmergencyContact2(Context context) { return get(context, "emergency_contact2"); }
    public static void setEmergencyContact2(Context context, String value) { set(context, "emergency_contact2", value); }

    /**
     * Rewritten by the location service on every GPS fix and read by sendSms for the alert text.
     */
    public static String getLatitude(Context context) { return get(context, "latitude"); }
    public static void setLatitude(Context context, String value) { set(context, "latitude", value); }

    public static String getLongitude(Context context) { return get(context, "longitude"); }
    public static void setLongitude(Context context, String value) { set(context, "longitude", value); }

    /** The guid of the current SOS alert, posted as its String form. */
    public static String getGuid(Context context) { return get(context, "guid"); }
    /**
     * UUID.toString gives the 36-character hyphenated form, and that string is what getGuid
     * returns and the location service posts.
     */
    public static void setGuid(Context context, UUID guid) { set(context, "guid", guid.toString()); }

    public static boolean getSosActive(Context context) {
        // Read on every GPS fix by the location service to decide whether that fix is posted.
        return preferences(context).getBoolean("sos_active", false);
    }

    public static void setSosActive(Context context, boolean active) {
        // The flag has its own boolean key, so string getters never see it.
        preferences(context).edit().putBoolean("sos_active", active).apply();
    }
}
