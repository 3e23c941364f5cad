/*
 * Single no-argument callback that Pool and Ranges invoke once an asynchronous step completes.
 */
package com.cydelin.android.poolCare.parse;

public interface ParseFinishedLoadListener {
    void done();
}
