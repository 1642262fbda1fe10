/*
 * Wraps one response string that can be read and replaced; the no-argument constructor starts it
 * empty, not null.
 */
package com.lanretix.ar.tenorin;

public class RoRequestDataItem {
	
	private String mRoResponseData;

	public RoRequestDataItem(){
		this.mRoResponseData = "";
	}
	
	/**
	 * Stores the argument as given, so passing null makes getRoResponseData return null.
	 */
	public RoRequestDataItem(String str){
		this.mRoResponseData = str;
	}
	
	public String getRoResponseData(){
		return mRoResponseData;
	}
	
	public void setRoResponseData(String str){
		mRoResponseData = str;
	}
	
}
