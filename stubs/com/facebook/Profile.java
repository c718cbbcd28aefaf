// Stand-in for the Facebook SDK's Profile: the signed-in user's public data, kept in memory as the current one.
package com.facebook;

import android.net.Uri;

/**
 * The signed-in user's id and name, and the email and gender the login result carried (null when
 * it carried none), which GraphRequest's "me" answer reads.
 */
public final class Profile {
    private static Profile currentProfile;

    private final String id;
    private final String name;
    private final String email;
    private final String gender;

    public Profile(String id, String name, String email, String gender) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.gender = gender;
    }

    public static synchronized Profile getCurrentProfile() {
        return currentProfile;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        currentProfile = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }

    String getGender() {
        return gender;
    }

    /**
     * The address of the user's picture at the given size.
     */
    public Uri getProfilePictureUri(int width, int height) {
        return new Uri.Builder().scheme("https").authority("graph.facebook.com")
                .appendPath(id).appendPath("picture")
                .appendQueryParameter("width", Integer.toString(width))
                .appendQueryParameter("height", Integer.toString(height))
                .build();
    }
}
