/*
 * Holds a channel's id and name together with a mutable selected flag, kept in memory only.
 */
package com.minonix.iportal.db.msg;

public class ChannelItem {

	private int id;
	private String name;
	private boolean select;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
