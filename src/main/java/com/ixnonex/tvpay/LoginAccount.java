package com.ixnonex.tvpay;

/**
 * A third-party login: its name and uid, or the reason it failed ("" for a good login).
 */
public class LoginAccount {

	private String name = "";
	private String uId = "";
	private String failResion = "";

	public LoginAccount(String name, String uId) {
		this.name = name;
		this.uId = uId;
	}

	public LoginAccount(String failReason) {
		this.failResion = failReason;
	}

	public String getName() {
		return name;
	}

	public String getUId() {
		return uId;
	}

	public String getFailResion() {
		return failResion;
	}
}
