// Stand-in for the ad SDK's banner size (com.google.ads.AdSize).
package com.google.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
