/*
 * Declares an empty event type with no fields or methods, so its instances carry no data beyond
 * their type.
 */
package com.parse.ui.events;

public class ParseLoginLogOutEvent {
}
