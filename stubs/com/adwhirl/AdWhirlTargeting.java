// Stand-in for the AdWhirl ad SDK: no ad is requested, so there is nothing to target.
package com.adwhirl;

public class AdWhirlTargeting {
	public static void setTestMode(boolean testMode) {}
}
