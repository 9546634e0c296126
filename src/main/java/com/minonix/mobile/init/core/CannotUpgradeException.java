/*
 * Checked exception thrown when the stored version cannot be reached through the registered steps;
 * its constructors only forward to Exception's.
 */
package com.minonix.mobile.init.core;

public class CannotUpgradeException extends Exception {

	private static final long serialVersionUID = 2994790610330757238L;

	public CannotUpgradeException() {
		super();
	}

	public CannotUpgradeException(String message, Throwable cause) {
		super(message, cause);
	}

	public CannotUpgradeException(String message) {
		super(message);
	}

	public CannotUpgradeException(Throwable cause) {
		super(cause);
	}
}
