/*
 * Holds only a bitmap and a user-generated flag; the SDK's photo also takes an image URL and a
 * caption.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

/** Stand-in for the Facebook SDK's shared photo: a bitmap and whether the user made it. */
public final class SharePhoto {

	private final Bitmap mBitmap;
	private final boolean mUserGenerated;

	private SharePhoto(Builder builder) {
		mBitmap = builder.mBitmap;
		mUserGenerated = builder.mUserGenerated;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public boolean getUserGenerated() {
		return mUserGenerated;
	}

	public static final class Builder {
		private Bitmap mBitmap;
		private boolean mUserGenerated;

		public Builder setBitmap(Bitmap bitmap) {
			mBitmap = bitmap;
			return this;
		}

		public Builder setUserGenerated(boolean userGenerated) {
			mUserGenerated = userGenerated;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(this);
		}
	}
}
