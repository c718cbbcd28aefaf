// Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account.
package com.google.android.gms.auth.api.signin;

/**
 * The account a sign-in gave: id, display name, email, photo URL and server auth code (each but
 * the id may be null).
 */
public class GoogleSignInAccount {

    private final String id;
    private final String displayName;
    private final String email;
    private final String photoUrl;
    private final String serverAuthCode;

    GoogleSignInAccount(String id, String displayName, String email, String photoUrl, String serverAuthCode) {
        this.id = id;
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
