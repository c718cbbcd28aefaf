/*
 * Keeps the Google and Facebook identity fields in memory, with empty strings and a null gender as
 * the unset state. load overwrites every field from seven preference keys, and the setters change
 * memory only. sync writes all seven keys back in one commit, then sends the same values as a
 * device_report request. If setters and sync run without load first, the stored values of unset
 * fields are replaced by the defaults.
 */
package com.valviren.sdk;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the device knows of its person from the Google and Facebook sign-ins. load reads it from the
 * default SharedPreferences; sync stores it there and reports it with device_report.
 */
public class DeviceUser {
    public enum Gender {MALE, FEMALE}

    private String googleEmail = "";
    private String googleName = "";
    private String googleID = "";
    private String facebookEmail = "";
    private String facebookName = "";
    private String facebookID = "";
    /**
     * null means unknown. It is stored as an empty string, the one value that load maps back to
     * null.
     */
    private Gender facebookGender = null;

    public void load() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext);
        googleEmail = settings.getString("deviceUserGoogleEmail", "");
        googleName = settings.getString("deviceUserGoogleName", "");
        googleID = settings.getString("deviceUserGoogleID", "");
        facebookEmail = settings.getString("deviceUserFacebookEmail", "");
        facebookName = settings.getString("deviceUserFacebookName", "");
        facebookID = settings.getString("deviceUserFacebookID", "");
        String gender = settings.getString("deviceUserFacebookGender", "");
        // Only the enum names that sync writes round-trip here; valueOf throws
        // IllegalArgumentException for any other non-empty text.
        facebookGender = gender.equals("") ? null : Gender.valueOf(gender);
    }

    public void setGoogleEmail(String googleEmail) {
        this.googleEmail = googleEmail;
    }

    public void setGoogleName(String googleName) {
        this.googleName = googleName;
    }

    public void setGoogleID(String googleID) {
        this.googleID = googleID;
    }

    public void setFacebookEmail(String facebookEmail) {
        this.facebookEmail = facebookEmail;
    }

    public void setFacebookName(String facebookName) {
        this.facebookName = facebookName;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }

    public void setFacebookGender(Gender facebookGender) {
        this.facebookGender = facebookGender;
    }

    /**
     * The reply is ignored; the stored values go out again with the next sync.
     */
    public void sync() {
        // Gender is stored and sent as its enum name, for example FEMALE, or as empty text when
        // unset.
        String gender = facebookGender == null ? "" : facebookGender.name();
        // commit writes synchronously, so the preferences are saved before the report request is
        // built.
        PreferenceManager.getDefaultSharedPreferences(TouchSdk.applicationContext).edit()
                .putString("deviceUserGoogleEmail", googleEmail)
                .putString("deviceUserGoogleName", googleName)
                .putString("deviceUserGoogleID", googleID)
                .putString("deviceUserFacebookEmail", facebookEmail)
                .putString("deviceUserFacebookName", facebookName)
                .putString("deviceUserFacebookID", facebookID)
                .putString("deviceUserFacebookGender", gender)
                .commit();
        // A JSONException while building the report only skips the request; the preferences were
        // already committed.
        try {
            JSONObject json = new JSONObject();
            json.put("google_email", googleEmail);
            json.put("google_name", googleName);
            json.put("google_id", googleID);
            json.put("facebook_email", facebookEmail);
            json.put("facebook_name", facebookName);
            json.put("facebook_id", facebookID);
            json.put("facebook_gender", gender);
            new API().request("device_report", json, new APICallback() {
                @Override
                public void onFinished(Object... values) {
                }
            });
        } catch (JSONException e) {
        }
    }
}
