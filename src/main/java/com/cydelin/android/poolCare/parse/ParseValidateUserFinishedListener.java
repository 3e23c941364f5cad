/*
 * Callback that receives one boolean once a user-validation check has finished.
 */
package com.cydelin.android.poolCare.parse;

public interface ParseValidateUserFinishedListener {
    void done(boolean valid);
}
