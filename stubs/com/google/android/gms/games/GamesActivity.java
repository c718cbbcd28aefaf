// Stand-in for the Google Play Games achievements and leaderboards screens: a plain list of the kept entries.
package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Shows the lines of EXTRA_LINES, one a row; back closes it.
 */
public class GamesActivity extends Activity {

    public static final String EXTRA_LINES = "lines";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(TextUtils.join("\n", getIntent().getStringArrayListExtra(EXTRA_LINES)));
        setContentView(textView);
    }
}
