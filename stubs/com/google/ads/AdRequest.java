// Stand-in for the AdMob SDK's AdRequest, which no registry serves: what an ad view asks for.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL
	}

	/**
	 * Ignores the devices, unlike the SDK's, which keeps them.
	 */
	public void setTestDevices(Set<String> testDevices) {
	}
}
