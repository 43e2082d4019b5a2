/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
	public final Bitmap mImageData;

	public VKUploadImage(Bitmap data, VKImageParameters params) {
		// params is dropped here, unlike the SDK.
		mImageData = data;
	}
}
