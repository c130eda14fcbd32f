/*
 * Keeps the login session and app settings in one process-wide instance and mirrors each value in
 * the private "pref_for_bis" SharedPreferences. loadSession fills the fields from stored keys, and
 * each save method updates its field and writes it back with a synchronous commit. isLoggedIn
 * decides login state from the session key alone, and the static validators check email and
 * password format.
 */
package com.renrilor.bus;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

public class SessionStore {
    private static SessionStore instance;
    private String sessionKey = null;
    private String email = null;
    private String password = null;
    private String memberType = null;
    private String stopListVersion = "";
    private int arriveMaxSec = 0;
    private int arriveScaleTextSec = 0;
    private int arriveRefreshSec = 0;

    private SessionStore() {
    }

    public static boolean isValidEmail(String email) {
        return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE).matcher(email).matches();
    }

    /**
     * Needs at least one digit and one ASCII letter in two or more characters: "a1" passes, while
     * "ab" and "12" fail.
     */
    public static boolean isValidPassword(String password) {
        return Pattern.compile("^(?=.*\\d)(?=.*[a-zA-Z]).{2,}$").matcher(password).matches();
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized SessionStore getInstance() {
        if (instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }

    public int getArriveMaxSec() {
        return arriveMaxSec;
    }

    /**
     * Only keys present in the file overwrite a field, so a field whose key was never written
     * keeps its current value.
     */
    public void loadSession(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pref_for_bis", Context.MODE_PRIVATE);
        if (prefs.contains("pref_login_email")) {
            email = prefs.getString("pref_login_email", null);
        }
        if (prefs.contains("pref_login_password")) {
            password = prefs.getString("pref_login_password", null);
        }
        if (prefs.contains("pref_login_member_type")) {
            memberType = prefs.getString("pref_login_member_type", null);
        }
        if (prefs.contains("pref_login_session_key")) {
            sessionKey = prefs.getString("pref_login_session_key", null);
        }
        if (prefs.contains("pref_stop_list_version")) {
            stopListVersion = prefs.getString("pref_stop_list_version", "");
        }
    }

    public void saveArriveSettings(Context context, int maxSec, int scaleTextSec, int refreshSec) {
        arriveMaxSec = maxSec;
        arriveScaleTextSec = scaleTextSec;
        arriveRefreshSec = refreshSec;
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_for_bis",
                Context.MODE_PRIVATE).edit();
        editor.putInt("pref_arrive_max_sec", arriveMaxSec);
        editor.putInt("pref_arrive_scale_text_sec", arriveScaleTextSec);
        editor.putInt("pref_arrive_refresh_sec", arriveRefreshSec);
        editor.commit();
    }

    public void saveSessionKey(Context context, String key) {
        sessionKey = key;
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_for_bis",
                Context.MODE_PRIVATE).edit();
        editor.putString("pref_login_session_key", sessionKey);
        editor.commit();
    }

    /**
     * All four values are written in one edit and one commit.
     */
    public void saveLogin(Context context, String email, String password, String memberType, String sessionKey) {
        this.email = email;
        this.password = password;
        this.memberType = memberType;
        this.sessionKey = sessionKey;
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_for_bis",
                Context.MODE_PRIVATE).edit();
        editor.putString("pref_login_email", this.email);
        editor.putString("pref_login_password", this.password);
        editor.putString("pref_login_member_type", this.memberType);
        editor.putString("pref_login_session_key", this.sessionKey);
        editor.commit();
    }

    public int getArriveRefreshSec() {
        return arriveRefreshSec;
    }

    /**
     * Logs out by writing empty strings instead of removing the keys, so loadSession later reloads
     * the empty values and isLoggedIn stays false.
     */
    public void clearSession(Context context) {
        email = "";
        password = "";
        memberType = "";
        sessionKey = "";
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_for_bis",
                Context.MODE_PRIVATE).edit();
        editor.putString("pref_login_email", email);
        editor.putString("pref_login_password", password);
        editor.putString("pref_login_member_type", memberType);
        editor.putString("pref_login_session_key", sessionKey);
        editor.commit();
    }

    public void saveStopListVersion(Context context, String version) {
        stopListVersion = version;
        SharedPreferences.Editor editor = context.getSharedPreferences("pref_for_bis",
                Context.MODE_PRIVATE).edit();
        editor.putString("pref_stop_list_version", stopListVersion);
        editor.commit();
    }

    public int getArriveScaleTextSec() {
        return arriveScaleTextSec;
    }

    public String getEmail() {
        return email;
    }

    public String getMemberType() {
        return memberType;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getStopListVersion() {
        return stopListVersion;
    }

    /**
     * A null key, never saved, and an empty key, after clearSession, both mean logged out.
     */
    public boolean isLoggedIn() {
        return sessionKey != null && !sessionKey.isEmpty();
    }
}
