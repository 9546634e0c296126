/*
 * Event carrying a site id and a column id as longs, set together at construction.
 */
package com.minonix.iportal.events;

public class SiteColumnChangeEvent {
	public long siteId;
	public long columnId;
	
	public SiteColumnChangeEvent(long siteId, long columnId) {
		this.siteId = siteId;
		this.columnId = columnId;
	}
}
