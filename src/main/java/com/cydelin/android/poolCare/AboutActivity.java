/*
 * Builds the about screen: a toolbar titled About with an up arrow, and a line reading "Version "
 * plus the installed package's versionName, left blank if the package manager cannot find this
 * package.
 */
package com.cydelin.android.poolCare;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows what the app is and which version is installed.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("About");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns this toolbar only because setSupportActionBar ran on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView currentVersion = (TextView) findViewById(R.id.current_version);
        try {
            currentVersion.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            currentVersion.setText("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home and simply closes this screen; every other
        // item goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
