package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

/**
 * Stand-in for the Facebook SDK's share dialog: hands the first photo to the installed Facebook
 * app (com.facebook.katana) and lets its answer come back to the activity under the request code.
 */
public final class ShareDialog {

	private static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private final Activity mActivity;
	private final int mRequestCode;

	public ShareDialog(Activity activity, int requestCode) {
		mActivity = activity;
		mRequestCode = requestCode;
	}

	public void show(SharePhotoContent content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_PACKAGE);
		intent.setType("image/*");
		if (!content.getPhotos().isEmpty()) {
			SharePhoto photo = content.getPhotos().get(0);
			intent.putExtra("bitmap", photo.getBitmap());
			intent.putExtra("user_generated", photo.getUserGenerated());
		}
		mActivity.startActivityForResult(intent, mRequestCode);
	}
}
