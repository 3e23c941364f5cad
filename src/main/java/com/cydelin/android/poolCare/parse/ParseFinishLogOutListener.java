/*
 * Callback contract with one method, run once a log-out has finished.
 */
package com.cydelin.android.poolCare.parse;

public interface ParseFinishLogOutListener {
    void onLogOutFinished();
}
