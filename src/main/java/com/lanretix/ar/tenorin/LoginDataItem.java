package com.lanretix.ar.tenorin;

/**
 * Holds a login code and session id. Both start as empty strings, and the two-argument constructor
 * stores whatever is passed, null included.
 */
public class LoginDataItem {
	// ログインコード
	private String mLoginCode = "";
	// ログインセッションID
	private String mLoginSessionId = "";
	
	/** コンストラクタ */
	public LoginDataItem() {
	}
	
	/**
	 * コンストラクタ
	 * @param loginCode ログインコード
	 * @param loginSessionId ログインセッションID
	 */
	public LoginDataItem(String loginCode, String loginSessionId) {
		mLoginCode = loginCode;
		mLoginSessionId = loginSessionId;
	}
	
	/**
	 * ログインコードの取得
	 * @return ログインコード
	 */
	public String getLoginCode() {
		return mLoginCode;
	}

	/**
	 * ログインコードの設定
	 * @param loginCode
	 */
	public void setLoginCode(String loginCode) {
		mLoginCode = loginCode;
	}

	/**
	 * ログインセッションIDの取得
	 * @return ログインセッションID
	 */
	public String getLoginSessionId() {
		return mLoginSessionId;
	}
	
	/**
	 * ログインセッションIDの設定
	 * @param loginSessionId
	 */
	public void setLoginSessionId(String loginSessionId) {
		mLoginSessionId = loginSessionId;
	}	
}
