/*
 * Callback pair reporting whether pinning a Parse object succeeded or failed.
 */
package com.cydelin.android.poolCare.parse;

public interface ParseObjectPinnedListener {
    void success();
    void fail();
}
