/*
 * Called on the main thread once MuxTask finishes, successful or not.
 */
package com.minonix.iportal.util;

public interface MuxOverListener {
	void muxOver();
}
