/*
 * Holds a directory, a name derived from it, a first image path and a count; the name is set only
 * through setDir.
 */
package com.minonix.iportal.image;

public class ImageFloder {

	private String dir;
	private String firstImagePath;
	private String name;
	private int count;

	public String getFirstImagePath() {
		return firstImagePath;
	}

	public void setFirstImagePath(String firstImagePath) {
		this.firstImagePath = firstImagePath;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDir() {
		return dir;
	}

	/** 同时取目录名(保留开头的 "/") */
	public void setDir(String dir) {
		this.dir = dir;
		// For "/sdcard/DCIM/Camera" the name is "/Camera". A dir ending in "/" yields "/", and a
		// dir with no "/" makes substring(-1) throw.
		this.name = dir.substring(dir.lastIndexOf("/"));
	}

	public String getName() {
		return name;
	}
}
