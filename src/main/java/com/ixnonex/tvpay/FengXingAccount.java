/*
 * Records whether a tourist or account login was asked for. For account login, it turns the shared
 * auto-account value into a local boolean and then resets the shared value.
 */
package com.ixnonex.tvpay;

import com.ixnonex.utils.LogUtils;

public class FengXingAccount {
	private static String sign;
	private static boolean autoAccount = true;

	public static void getLoginType(String loginType) {
		if (loginType.equals("tourist")) {
			sign = "tourist";
			loginTourist();
		} else if (loginType.equals("account")) {
			sign = "account";
			loginAccount();
		}
	}

	// 游客登录
	public static void loginTourist() {
		LogUtils.i("风行游客登录==>","=====================游客登录=====================");
	}

	// 账号登录
	public static void loginAccount() {
		int autologin = IxnoNexCommon.getInstance().getAutoAccount();
		if (autologin==1) {
			autoAccount=false;
		}else{
			autoAccount=true;
		}
		LogUtils.i("风行账号登录==>","=====================账号登录-->"+autoAccount+"=====================");
		IxnoNexCommon.getInstance().setAutoAccount(0);
	}

}
