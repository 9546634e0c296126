/*
 * Pairs a name with an int logo value; there is no logic beyond the accessors.
 */
package com.minonix.iportal.db.msg;

public class Launch {

	private String name;
	private int logo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLogo() {
		return logo;
	}

	public void setLogo(int logo) {
		this.logo = logo;
	}
}
