// Stand-in for the AdWhirl ad SDK: no configuration is fetched.
package com.adwhirl;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {}
}
