/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk.dialogs;

import com.vk.sdk.api.VKError;

/** The stand-in never asks for a captcha. */
public class VKCaptchaDialog {
	public VKCaptchaDialog(VKError captchaError) {}

	public void show() {}
}
