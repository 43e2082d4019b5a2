/* Stand-in for the VK Android SDK (sign-in and wall posting are services not rebuilt here): only the members this app calls. */
package com.vk.sdk.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.photo.VKUploadImage;

/** Shows what would be posted; send and cancel reach the listener, nothing leaves the machine. */
public class VKShareDialog extends DialogFragment {
	private static int lastPostId = 0;

	private VKUploadImage[] images;
	private CharSequence text;
	private String linkTitle;
	private String link;
	private VKShareDialogListener listener;

	public interface VKShareDialogListener {
		void onVkShareComplete(int postId);
		void onVkShareCancel();
	}

	public VKShareDialog setAttachmentImages(VKUploadImage[] images) {
		this.images = images;
		return this;
	}

	public VKShareDialog setText(CharSequence text) {
		this.text = text;
		return this;
	}

	public VKShareDialog setAttachmentLink(String linkTitle, String link) {
		this.linkTitle = linkTitle;
		this.link = link;
		return this;
	}

	public VKShareDialog setShareDialogListener(VKShareDialogListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		if (images != null) {
			for (VKUploadImage image : images) {
				ImageView imageView = new ImageView(getActivity());
				imageView.setImageBitmap(image.mImageData);
				layout.addView(imageView);
			}
		}
		TextView textView = new TextView(getActivity());
		textView.setText(text);
		layout.addView(textView);
		TextView linkView = new TextView(getActivity());
		linkView.setText(linkTitle + "\n" + link);
		layout.addView(linkView);
		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							// Unlike the real SDK, which reports the id of the wall post it
							// created, this id comes from a counter shared by every dialog in the
							// process: the first Send gives 1 and the next gives 2.
							listener.onVkShareComplete(++lastPostId);
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onVkShareCancel();
						}
					}
				})
				.create();
	}
}
