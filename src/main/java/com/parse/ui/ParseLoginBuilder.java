package com.parse.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the Intent that starts the login screen. The caller starts it for a result:
 * RESULT_OK after a log in, ParseLoginActivity.RESULT_SIGNED_UP after a sign up.
 */
public class ParseLoginBuilder {

    private final Activity activity;

    public ParseLoginBuilder(Activity activity) {
        this.activity = activity;
    }

    public Intent build() {
        return new Intent(activity, ParseLoginActivity.class);
    }
}
