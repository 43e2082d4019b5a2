/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk;

public class VKSdk {
	private static VKSdkListener listener;
	private static VKAccessToken token;

	public static void initialize(VKSdkListener sdkListener, String appId) {
		listener = sdkListener;
	}

	/** Stands for the person signing in: the session gets a new token and the listener hears of it. */
	public static void authorize(String... scope) {
		token = new VKAccessToken();
		listener.onReceiveNewToken(token);
	}

	public static boolean wakeUpSession() {
		// Unlike the SDK, this restores no saved token.
		return token != null;
	}
}
