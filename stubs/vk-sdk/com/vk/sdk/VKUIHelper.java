/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

/** The stand-in signs in without an activity of its own, so there is nothing to follow here. */
public class VKUIHelper {
	public static void onCreate(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onDestroy(Activity activity) {}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
