package com.minonix.iportal;

import com.minonix.iportal.server.PortalServer;

import org.junit.After;
import org.junit.Before;

/** A test whose app talks to a running stand-in, with its database made, on Wi-Fi with storage; its apps cleared after. */
public abstract class StandInTest {
	/**
	 * This is protected so subclasses can read the server's data and recorded requests.
	 */
	protected PortalServer server;

	@Before
	public void startStandIn() throws Exception {
		server = AppTestSupport.startServer();
		AppTestSupport.applyClientConfig(server);
		AppTestSupport.initDatabase();
		AppTestSupport.onWifiWithStorage();
		// the home keeps its card views in a static that outlives a test: an earlier
		// MainActivity's (a retried test's) would be bound with the new one, the two lists relaying out without end
		IndexAdapter.viewCache.clear();
	}

	@After
	public void stopStandIn() throws Exception {
		// Installed apps are cleared after each test so none carries into the next.
		AppTestSupport.clearApps();
		server.stop();
	}
}
