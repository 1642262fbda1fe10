/*
 * Holds one content entry's fields with plain getters and setters. The no-arg constructor sets
 * every string to empty and the price to 0, so no getter returns null for it. The full constructor
 * stores its arguments as given, nulls included. DataListAdapter calls length() on the limit date
 * and equals on the current content id, so those values must not be null.
 */
package com.lanretix.ar.tenorin;

public class DataListItem {
	private String mContentId;
	private String mContentName;
	/**
	 * Kept as the text that Util.getListDateFromW3C converts; when that returns null, the adapter
	 * hides the date.
	 */
	private String mDownloadDate;
	private int mPrice;
	private String mProvider;
	private String mMusicName;
	private String mMotionName;
	private String mLimitDate;
	/**
	 * For preset items the adapter uses the bundled icon instead of downloading, and always hides
	 * the download date.
	 */
	private boolean mIsPreset;

	public DataListItem() {
		mContentId = "";
		mContentName = "";
		mDownloadDate = "";
		mPrice = 0;
		mProvider = "";
		mMusicName = "";
		mMotionName = "";
		mLimitDate = "";
		mIsPreset = false;
	}
	
	public DataListItem(String contentId, String contentName,
			String downloadDate, int price, String provider, String musicName,
			String motionName, String limitDate, boolean isPreset) {
		mContentId = contentId;
		mContentName = contentName;
		mDownloadDate = downloadDate;
		mPrice = price;
		mProvider = provider;
		mMusicName = musicName;
		mMotionName = motionName;
		mLimitDate = limitDate;
		mIsPreset = isPreset;
	}

	public String getContentId() {
		return mContentId;
	}
	public void setContentId(String contentId) {
		this.mContentId = contentId;
	}
	public String getContentName() {
		return mContentName;
	}
	public void setContentName(String contentName) {
		this.mContentName = contentName;
	}
	public String getDownloadDate() {
		return mDownloadDate;
	}
	public void setDownloadDate(String downloadDate) {
		this.mDownloadDate = downloadDate;
	}
	public int getPrice() {
		return mPrice;
	}
	public void setPrice(int price) {
		this.mPrice = price;
	}
	public String getProvider() {
		return mProvider;
	}
	public void setProvider(String provider) {
		this.mProvider = provider;
	}
	public String getMusicName() {
		return mMusicName;
	}
	public void setMusicName(String name) {
		this.mMusicName = name;
	}
	public String getMotionName() {
		return mMotionName;
	}
	public void setMotionName(String motionName) {
		this.mMotionName = motionName;
	}
	public String getLimitDate() {
		return mLimitDate;
	}
	public void setLimitDate(String limitDate) {
		this.mLimitDate = limitDate;
	}
	public boolean isPreset() {
		return mIsPreset;
	}
	public void setPreset(boolean isPreset) {
		this.mIsPreset = isPreset;
	}
}
