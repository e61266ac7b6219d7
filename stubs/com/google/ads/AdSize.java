// Stand-in for the AdMob SDK's AdSize, which no registry serves: the size of a banner.
package com.google.ads;

public class AdSize {
	/**
	 * Carries no width or height, unlike the SDK's 320×50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
