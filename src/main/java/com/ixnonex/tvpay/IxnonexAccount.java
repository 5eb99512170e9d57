package com.ixnonex.tvpay;

/**
 * A user logged in to the SDK's own accounts: uid ("cancel" when the screen was left), gold and
 * phone number.
 */
public class IxnonexAccount {

	private String uid;
	private String gold;
	private String name;

	public IxnonexAccount(String uid, String gold, String name) {
		this.uid = uid;
		this.gold = gold;
		this.name = name;
	}

	public String getUid() {
		return uid;
	}
}
