// Stand-in for the ad service's AdRequest (com.google.ads), which is not to be had here: it
// holds the members that AdManager calls and requests no ad.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/** Test devices only matter to the real ad service, so the stand-in ignores them. */
	public void addTestDevice(String deviceId) {}
}
