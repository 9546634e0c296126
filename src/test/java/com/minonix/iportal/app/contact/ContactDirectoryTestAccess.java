package com.minonix.iportal.app.contact;

import com.minonix.iportal.server.PortalServer;

/** Lets the tests of other packages start as ContactDirectoryTest does. */
public final class ContactDirectoryTestAccess {
	private ContactDirectoryTestAccess() {
	}

	/**
	 * This is public so tests outside this package can reach the package-private start.
	 */
	public static PortalServer start(String user, String pwd, boolean directory) throws Exception {
		return ContactDirectoryTest.start(user, pwd, directory);
	}
}
