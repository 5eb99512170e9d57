/*
 * Builds the server URLs the client calls. Each endpoint getter asks the IxnoNexCommon singleton
 * for the current app environment on every call, picks the sandbox or production base, and appends
 * a fixed relative path, so the result follows whatever getAppEnv reports at call time. The class
 * also holds fixed scene dimensions and a platform flag.
 */
package com.ixnonex.model;

import com.ixnonex.tvpay.IxnoNexCommon;

public class config {
	public static int VERSION = 1;

	public static final float Scene_width = 1280.0f;// 设置地图宽度
	public static final float Scene_height = 720.0f;// 设置地图高度
	public static final int PLATFORM = 2;// 设置平台标记,固定值
	
	
	/**
	 * Differs from getSandboxUrl below only in the case of one letter, yet returns a different
	 * base; reportDeviceUrl returns this base as is, with no path added.
	 */
	public static String getSandBoxUrl() {
		return "http://sdk.example/index.php/";
	}
	
	public static String reportDeviceUrl() {
		return getSandBoxUrl();
	}
	
	    //沙盒环境
	public static String getSandboxUrl() {
		return "http://sandbox.example/";
	}
	//生产环境
	public static String getProductionUrl() {
		return "http://api.example/";
	}
	
	public static String getDeviceReportUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		// Stays empty when env matches neither constant, so the method then returns only the
		// relative path "apis/report_device.php"; the other getters below share this rule.
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		String apiUrl = "apis/report_device.php";
		return myUrl + apiUrl;	
	}

	public static String getPullBalanceUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		String apiUrl = "apis/pull_balance.php";
		return myUrl + apiUrl;
	}
	
	public static String getConsumeBalanceUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		String apiUrl = "apis/consume.php";
		return myUrl + apiUrl;
	}
	
	/**
	 * Same environment choice as the getters above; only this path sits under frontend rather than
	 * apis.
	 */
	public static String getAlipayRequestUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		String apiUrl = "frontend/index_alipay.php";
		return myUrl + apiUrl;
	}
	
	public static String getSubmitCardUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		
		String apiUrl = "apis/card_deposit.php";
		return myUrl + apiUrl;
	}
	
	public static String getQueryCardDepositUrl() {
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = getSandboxUrl();
		}
		//生产环境
		else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = getProductionUrl();
		}
		
		String apiUrl = "apis/query_carddeposit_result.php";
		return myUrl + apiUrl;
	}
	
	/**
	 * 获取手机充值相关url
	 * @return
	 */
	public static String getMobilePayUrl(String deviceId, String appId,
			String channel) {
		// Both environments map to the same base here, so the env check changes the result only
		// for an unknown env, which gets an empty base.
		IxnoNexCommon common = IxnoNexCommon.getInstance();
		int env = common.getAppEnv();
		String myUrl = "";
		//沙盒环境
		if (env == IxnoNexCommon.SANDBOX_ENV) {
			myUrl = "http://pay.example/";
		} else if (env == IxnoNexCommon.PROD_ENV) {
			myUrl = "http://pay.example/";
		}
		
		// The three values are joined as given, so one containing '&' or '=' adds or splits query
		// parameters; deviceId "d1", appId "a2" and channel "c3" give the suffix
		// ?deviceId=d1&appId=a2&channel=c3.
		String apiUrl = "?deviceId=" + deviceId + "&appId=" + appId + "&channel=" + channel;
		return myUrl + apiUrl;
	}
}
