// Stand-in for the Facebook SDK's session: there is no Facebook sign-in here, so never an active session
package com.facebook;

public class Session {

	public static Session getActiveSession() {
		return null;
	}

	public boolean isClosed() {
		return true;
	}

	public void closeAndClearTokenInformation() {
	}
}
