/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
	void onCaptchaError(VKError captchaError);
	void onTokenExpired(VKAccessToken expiredToken);
	void onAccessDenied(VKError authorizationError);
	void onReceiveNewToken(VKAccessToken newToken);
	void onAcceptUserToken(VKAccessToken token);
}
