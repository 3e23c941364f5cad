/*
 * Runs once per process before any activity. It registers the five ParseObject subclasses, reads
 * the server URL from the manifest metadata, then initializes Parse with the app id and client key
 * string resources and the local datastore enabled.
 */
package com.cydelin.android.poolCare;

import android.app.Application;
import android.content.pm.PackageManager;

import com.parse.Parse;
import com.parse.ParseObject;
import com.cydelin.android.poolCare.parse.dto.Pool;
import com.cydelin.android.poolCare.parse.dto.PoolCareUser;
import com.cydelin.android.poolCare.parse.dto.Ranges;
import com.cydelin.android.poolCare.parse.dto.Results;
import com.cydelin.android.poolCare.parse.dto.Timer;

/**
 * Sets Parse up before any activity or receiver runs: the ParseObject subclasses, the local
 * datastore, and the server named by the manifest's com.parse.SERVER_URL setting.
 */
public class PoolCareApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration comes before Parse.initialize so that objects created or queried later come
        // back as these subclasses.
        ParseObject.registerSubclass(Pool.class);
        ParseObject.registerSubclass(Ranges.class);
        ParseObject.registerSubclass(Results.class);
        ParseObject.registerSubclass(Timer.class);
        ParseObject.registerSubclass(PoolCareUser.class);

        String server;
        try {
            server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // Startup stops here rather than initializing Parse without a server address.
            throw new IllegalStateException(e);
        }

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(server)
                .enableLocalDataStore()
                .build());
    }
}
