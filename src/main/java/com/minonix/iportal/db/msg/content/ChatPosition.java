/*
 * Describes a chat location with a name, an address, x and y coordinates, a thumbnail and a
 * selected flag. The coordinates are plain doubles with no range checks or conversion. It is
 * serializable so it can be passed between screens.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

public class ChatPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String address;
	/**
	 * Plain doubles, stored as given.
	 */
	private double x;
	private double y;
	private ChatThumb thumb;
	/**
	 * A selection flag, separate from the location data.
	 */
	private boolean select;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
