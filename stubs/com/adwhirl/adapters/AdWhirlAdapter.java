// Stand-in for the AdWhirl ad SDK: no AdSense ad is requested.
package com.adwhirl.adapters;

public class AdWhirlAdapter {
	public static void setGoogleAdSenseAppName(String name) {}
	public static void setGoogleAdSenseCompanyName(String name) {}
}
