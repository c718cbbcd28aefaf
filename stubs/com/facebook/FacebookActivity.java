// Stand-in for the Facebook SDK's FacebookActivity: the screen that login, share and invite start for result; it has no UI and cancels.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started for result by LoginManager, ShareDialog and AppInviteDialog with the request code and
 * extras below. Launched on a device it cancels at once; a result built with the result extras
 * goes back through CallbackManager.onActivityResult.
 */
public class FacebookActivity extends Activity {
    public static final int LOGIN_REQUEST_CODE = 64201;
    public static final int SHARE_REQUEST_CODE = 64202;
    public static final int INVITE_REQUEST_CODE = 64203;

    /** Request: the permissions asked for. Result (optional): the permissions granted. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Request of a share: the link shared. */
    public static final String EXTRA_CONTENT_URL = "content_url";
    /** Request of an invite: the app link and the preview image. */
    public static final String EXTRA_APP_LINK_URL = "app_link_url";
    public static final String EXTRA_PREVIEW_IMAGE_URL = "preview_image_url";

    /** Result of a login: the signed-in user and token; email and gender are optional. */
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_GENDER = "gender";
    /** Result of a share (optional): the id of the post. */
    public static final String EXTRA_POST_ID = "post_id";
    /** Result of any kind: an error message, which makes it an error whatever the result code. */
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
