package com.parse;

/**
 * Test-only access to Parse's package-private reset, so each Robolectric test (a new application)
 * starts with a freshly initialised Parse and no automatic user left on from an earlier test.
 */
public class ParseTestReset {

    public static void reset() {
        Parse.destroy();
        ParseUser.disableAutomaticUser();
    }
}
