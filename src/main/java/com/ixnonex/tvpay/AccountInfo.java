package com.ixnonex.tvpay;

/**
 * The logged-in user's balance (gold).
 */
public class AccountInfo {

	private int balance = 0;

	public int getBalance() {
		return balance;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}
}
