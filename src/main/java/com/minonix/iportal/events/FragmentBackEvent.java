/*
 * Event carrying a fragment name string, given at construction.
 */
package com.minonix.iportal.events;

public class FragmentBackEvent {
	public String fragmentName;
	
	public FragmentBackEvent(String fragmentName) {
		this.fragmentName = fragmentName;
	}
	
}
