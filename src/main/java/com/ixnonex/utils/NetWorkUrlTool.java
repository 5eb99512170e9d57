/*
 * Builds signed request URLs. Each variant joins the configured base URL with a path and with a
 * query from getUrl. That query adds the current IxnoNexCommon session and a _sign token computed
 * over the same keys and values.
 */
package com.ixnonex.utils;

import android.content.Context;

import com.ixnonex.model.config;
import com.ixnonex.tvpay.IxnoNexCommon;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetWorkUrlTool {

	private static final String tag = "GetNetWorkUrl";
	private static String session="";
	public static String initUrl(Context context, String method,
			Map<String, String> initParams) {
		String url = config.reportDeviceUrl();
		String paramsUrl = getUrl(context, initParams);
		// No "?" or separator is added here, so the method and the query are joined directly after
		// "api/".
		url = url + "api/" + method + paramsUrl;
		return url;
	}
	
	public static String initUrl(Context context, String method) {
		return initUrl(context, method, new HashMap<String, String>() {});
	}



	public static String getUrl(Context context, Map<String, String> initParams) {
        ArrayList<String> keys = new ArrayList<String>();
        for (String s:initParams.keySet()){
            keys.add(s);
        }
		// _session is also put into the caller's map, so the map passed in is changed. It is
		// listed last, after the caller's keys in keySet order.
		session = IxnoNexCommon.getInstance().getSession();
        keys.add("_session");
        initParams.put("_session", session);
        StringBuffer query=new StringBuffer();
        for (int i = 0; i < keys.size(); i++) {
            try {
            	// Each value is URL-encoded as UTF-8 so Chinese text survives, and every pair ends
            	// with "&".
            	query.append(keys.get(i)).append("=").append(URLEncoder.encode(initParams.get(keys.get(i)), "UTF-8")).append("&");//处理中文
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }

		// For example, {a=1} gives "a=1&_session=S&_sign=T", where T is computed from the key list
		// and the map, both including _session.
		String contenturl = query.toString()+"_sign"+"="+GetTokenUtils.getTestToken(keys, initParams);
		LogUtils.i("getUrl", "contenturl==>" + contenturl);
		return contenturl;
	}
	
	public static String initUrlThird(Context context, String url, Map<String, String> initParams) {
		return config.reportDeviceUrl()+url+ getUrl(context, initParams);
	}

	public static String initUrlback(Context context, String url, Map<String, String> initParams) {
		return config.reportDeviceUrl()+url+ getUrl(context, initParams);
	}
}
