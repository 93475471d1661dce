// Stand-in for the ad service's AdSize (com.google.ads): the one banner size that AdManager asks for.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {}
}
