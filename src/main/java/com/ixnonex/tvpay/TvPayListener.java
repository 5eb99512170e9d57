/*
 * Callback contract the host game implements to receive SDK initialisation, login, payment,
 * balance and user-information events; the callers decide which of them fire.
 */
package com.ixnonex.tvpay;

public interface TvPayListener {
	/**
	 * 与SDK连接状态回调
	 */
	void onSDKInitialize();

	void onSDKInitSuccess();

	void onSDKInitFailed();

	void getNetErrorMessage(String message);

	/**
	 * 登录成功
	 */
	void onLoginSuccess(LoginAccount account);

	/**
	 * 登录失败
	 */
	void onLoginFailed();

	/**
	 * 支付结果-支付,充值都适用
	 */
	void onPayResult(Boolean status, int resultCode, String orderid,
			String productId, String extra);

	/**
	 * 余额变动时
	 */
	void onBalanceUpdated(int mprice);

	void onExitPay();

	/**
	 * 服务器发货成功调用
	 */
	void onPaySucc(String orderId, String productId);

	void onCanCalPay();

	void onPayFailed();
	
	void TouristLogin();//游客登录
	
	void AccountLogin();//游戏内切换账号
	
	void getIxnonexInfo(IxnonexAccount account);//游戏内页面获取有乐用户信息
	
	void WxLogin();//微信一键登录
	
	/**
	 * WeChat account and bind state arrive as ints rather than booleans.
	 */
	void getIxnonexWXInfo(int wxaccount,int isbind,String nickname,String headimgurl);//获取用户微信信息
	
	void getIxnonexGestureInfo(String info);//获取设置手势参数
}
