/*
 * Declares a class that has no fields or methods.
 */
package com.cydelin.android.poolCare.parse;

public class ParseUserHelper {
}
