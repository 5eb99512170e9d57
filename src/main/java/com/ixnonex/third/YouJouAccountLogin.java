/*
 * Chooses and runs the login flow: the account type, the channel number and stored credentials
 * decide between an automatic server login and a manual login screen. Automatic logins go through
 * GSRequestTool with anonymous callbacks that unlock login, record the login type and pass the
 * result to IxnoNexCommon. A failed request falls back to the matching login screen.
 * setPathAndName must run before openLoging, because path and name are only forwarded as Intent
 * extras to ChatLoginActivity.
 */
package com.ixnonex.third;

import android.content.Intent;
import android.widget.Toast;

import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.ixnonex.activity.ChatLoginActivity;
import com.ixnonex.activity.ChooseLoginTypeActivity;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnoNexLogin;
import com.ixnonex.tvpay.IxnonexAccount;
import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YouJouAccountLogin extends IxnoNexLogin {
	private static YouJouAccountLogin manager = null;
	private String name;
	private String path;
	/**
	 * Returned to the request tool as getActivityRunnable; nothing in this class sets it to false.
	 */
	private boolean mAlive = true;
	private boolean passwordState = false;//账户自动登录失败的标志
	public static YouJouAccountLogin getInstance() {
		if (manager == null) {
			manager = new YouJouAccountLogin();
		}
		return manager;
	}

	public void setPathAndName(String mpath,String mname){
		path = mpath;
		name = mname;
	}
	@Override
	public void openLoging() {
		// Both are read with "" as the default; an empty value of either sends the account branch
		// to the chooser screen.
		final String account = GSPreferenceTool.getString(getCurrentActivity(), "account", "");
		final String password = GSPreferenceTool.getString(getCurrentActivity(), "password", "");
		if (IxnoNexCommon.getInstance().getAccountType().equals("wxLogin")) {
			LogUtils.i("=======================微信登录=======================", "");
			// Channel 1147 opens ChatLoginActivity directly, without looking at a stored unionid.
			if(IxnoNexCommon.getInstance().getAppChannel()==1147){
				GSPreferenceTool.putString(IxnoNexCommon.getInstance().getCurrentActivity(),"bindorlogin","login");
				Intent intent = new Intent(IxnoNexCommon.getInstance().getCurrentActivity(), ChatLoginActivity.class);
				intent.putExtra("path", path);
				intent.putExtra("name", name);
				IxnoNexCommon.getInstance().getCurrentActivity().startActivity(intent);
			}else{
				// With no stored unionid and an empty session, only a toast and SDKInit follow and
				// no screen opens, so the user has to try again after initialisation.
				if (GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "unionid","").equals("")) {
					if(IxnoNexCommon.getInstance().getSession().equals("")){
						Toast.makeText(IxnoNexCommon.getInstance().getCurrentActivity(), "微信初始化失败尝试重新初始化", Toast.LENGTH_SHORT).show();
						IxnoNexCommon.getInstance().SDKInit();//如果获取session失败再次初始化
					}else{
						GSPreferenceTool.putString(IxnoNexCommon.getInstance().getCurrentActivity(),"bindorlogin","login");
						Intent intent = new Intent(IxnoNexCommon.getInstance().getCurrentActivity(), ChatLoginActivity.class);
						intent.putExtra("path", path);
						intent.putExtra("name", name);
						IxnoNexCommon.getInstance().getCurrentActivity().startActivity(intent);}
				} else {
					// A stored unionid logs in through the server without showing any screen.
					GSPreferenceTool.putString(IxnoNexCommon.getInstance().getCurrentActivity(),"bindorlogin","login");
					WX_ZiDongLogin(GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "unionid", ""));
				}
			}
		}else {      //手机号自动登陆 + 游戏自己平台的登陆
			// Channel 1147 shows the login type chooser even when credentials are saved.
			if(IxnoNexCommon.getInstance().getAppChannel() == 1147){
				Intent intent = new Intent();
				intent.setClass(getCurrentActivity(), ChooseLoginTypeActivity.class);
				getCurrentActivity().startActivity(intent);
			}else{
				if (!account.equals("") && !password.equals("")) {
					LogUtils.i("账号登录", "accpunt and password is yet");
					getNativeAccount(account, password);
				} else {
					LogUtils.i("账号登录", "accpunt and password is null"); 
					Intent intent = new Intent();
					intent.setClass(getCurrentActivity(), ChooseLoginTypeActivity.class);
					getCurrentActivity().startActivity(intent);
				}
			}
		}
	}
	/**
	 * Success needs integer gold, type and id in the response; a missing key is only printed and
	 * no fallback screen opens. A failed request opens ChatLoginActivity with the stored path and
	 * name.
	 */
	public void WX_ZiDongLogin(final String unionid) {
		GSRequestTool.startRequest(new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("unionid", unionid);
				return NetWorkUrlTool.initUrl(getCurrentActivity(), "thirdParty/wxmp/login?",map);
			}
			@Override
			public void onRequestFinish(Object obj) {
				// A null result is ignored: login stays locked and no screen opens.
				if (obj != null) {
					JSONObject jo = (JSONObject) obj;
					try {
						int gold = jo.getInt("gold");
						int type = jo.getInt("type"); 
						int id = jo.getInt("id");
						String extra_name = GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "extra_name", "");
						IxnoNexCommon.getInstance().setLockLogin(0);
						GSPreferenceTool.putString(getCurrentActivity(), "typelogin", "wx");
						IxnoNexCommon.getInstance().setmPhoneNum("微信登录");
						IxnoNexCommon.getInstance().Wx_LoginSuccess(gold, type, id+"", extra_name);
						LogUtils.i("微信自动成功登陆", jo.toString() + "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onRequestFailed(String msg) {
				Intent intent = new Intent(IxnoNexCommon.getInstance().getCurrentActivity(), ChatLoginActivity.class);
				intent.putExtra("path", path);
				intent.putExtra("name", name);
				IxnoNexCommon.getInstance().getCurrentActivity().startActivity(intent);
			}
			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
	/**
	 * Sends the saved phone number and password; success closes the chooser activity, and failure
	 * sets passwordState and opens the chooser again.
	 */
	private void getNativeAccount(final String account, final String password) {
		GSRequestTool.startRequest(new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phonenumber", account);
				map.put("password", password);
				return NetWorkUrlTool.initUrl(getCurrentActivity(), "account/login?", map);
			}
			@Override
			public void onRequestFinish(Object obj) {
				// Login is unlocked before the result type is checked, so a non-JSON or malformed
				// response still releases the lock.
				IxnoNexCommon.getInstance().setLockLogin(0);
				if (obj instanceof JSONObject) {
					try {
						String userId = String.valueOf(((JSONObject) obj).getInt("user_id"));
						String userGold = String.valueOf(((JSONObject) obj)
								.getInt("gold"));
						GSPreferenceTool.putString(getCurrentActivity(), "typelogin", "account");
						IxnonexAccount ixnonexAccount = new IxnonexAccount(userId, userGold, account);
						IxnoNexCommon.getInstance().youleLoginSuccess(ixnonexAccount);
						IxnoNexCommon.getInstance().setmPhoneNum("手机登录");
						IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
						passwordState = false;
						LogUtils.i("账户自动成功登陆", obj.toString() + "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onRequestFailed(String msg) {
				// Marks the saved credentials as failed and unlocks login before showing the
				// chooser.
				passwordState = true;
				IxnoNexCommon.getInstance().setLockLogin(0);
				Intent intent = new Intent();
				intent.setClass(getCurrentActivity(), ChooseLoginTypeActivity.class);
				getCurrentActivity().startActivity(intent);
			}
			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}
}
