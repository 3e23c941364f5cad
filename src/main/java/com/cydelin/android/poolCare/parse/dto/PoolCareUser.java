/*
 * ParseUser subclass that adds a cast current-user getter and a boolean subscription flag readable
 * and writable on any ParseUser.
 */
package com.cydelin.android.poolCare.parse.dto;

import com.parse.ParseUser;

public class PoolCareUser extends ParseUser {

    private static final String FIELD_SUBSCRIPTION_TEST_STRIP_BASIC = "subscriptionTestStripBasic";

    public static PoolCareUser getCurrentUser() {
        return (PoolCareUser) ParseUser.getCurrentUser();
    }

    /**
     * Parse's getBoolean makes an unset flag read as false.
     */
    public static boolean getSubscriptionTestStripBasic(ParseUser user) {
        return user.getBoolean(FIELD_SUBSCRIPTION_TEST_STRIP_BASIC);
    }
    public static void setSubscriptionTestStripBasic(ParseUser user, boolean value) {
        user.put(FIELD_SUBSCRIPTION_TEST_STRIP_BASIC, value);
    }
}
