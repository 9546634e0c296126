/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.minonix.iportal.events;

public class ChangeFragmentEvent {
}
