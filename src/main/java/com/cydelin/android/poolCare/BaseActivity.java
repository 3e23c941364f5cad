package com.cydelin.android.poolCare;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's screens: an AppCompat activity, so each screen can use its own
 * toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
