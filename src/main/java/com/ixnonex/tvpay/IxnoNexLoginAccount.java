/*
 * Routes login requests by app channel, wipes stored credentials when the account changes, and
 * starts phone or WeChat binding for tourists. State lives in GSPreferenceTool keys such as
 * "typelogin" and "unionid", and in IxnoNexCommon's session and current activity. These methods
 * therefore expect IxnoNexCommon to already hold an activity. Messages to the user go through
 * ShowToast.
 */
package com.ixnonex.tvpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gs.GSPreferenceTool;
import com.ixnonex.activity.BindTouristActivity;
import com.ixnonex.activity.ChatLoginActivity;
import com.ixnonex.third.YouJouAccountLogin;
import com.ixnonex.utils.LogUtils;

public class IxnoNexLoginAccount {
	public static boolean mFlag=false;
	public static void openLogin(String type){
		int channle= IxnoNexCommon.getInstance().getAppChannel();
		// Channel 1241 goes to FengXingAccount, which only records and logs the login type. Every
		// other channel hands the type to IxnoNexCommon together with the YouJouAccountLogin
		// instance.
		if(channle==1241){
			FengXingAccount.getLoginType(type);
			LogUtils.i("风行登录==>","===============进入FengXingAccount登录===============");
		}else{
			IxnoNexCommon.getInstance().openLogin(type,YouJouAccountLogin.getInstance());
		}
	}
	
	/** 是否需要清除账号信息**/
	public static void changeAccount(boolean change,Activity mactivity){
		if (change==true) {
			GSPreferenceTool.putString(mactivity,"account","");
			GSPreferenceTool.putString(mactivity,"password","");
			GSPreferenceTool.putString(mactivity,"unionid","");
			GSPreferenceTool.putString(mactivity, "typelogin", "");
			IxnoNexCommon.getInstance().setAccountType("");
			// The session becomes the text "null", not an empty string, so the empty-session check
			// in BindLoginWx does not treat it as missing.
			IxnoNexCommon.getInstance().setSession("null");//设置session
			IxnoNexCommon.getInstance().setmBindFlag(false);
		}
		// cleaner runs whether or not the stored account was cleared.
		IxnoNexCommon.getInstance().cleaner();
	}

	/** 设置文件路径和文件名**/
	public static void setPN(String mpath, String mname){
		YouJouAccountLogin.getInstance().setPathAndName(mpath, mname);
	}

	
	/** 游客绑定手机页面 **/
	public static void BindPhone(){
		Log.i("内容为", GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "typelogin"));
		// Any other value opens the tourist binding screen, including the empty string left by
		// changeAccount.
		if (GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "typelogin").equals("account")) {
			new IxnoNexLoginAccount().ShowToast("您已使用手机登录");
		}else {
			Intent intent=new Intent(IxnoNexCommon.getInstance().getCurrentActivity(),BindTouristActivity.class);
			IxnoNexCommon.getInstance().getCurrentActivity().startActivity(intent);	
		}	
	}
	
	/** 游客一键绑定微信登录 **/
	public static void BindLoginWx(){		
		if (GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "typelogin").equals("wx")) {
			new IxnoNexLoginAccount().ShowToast("您已使用微信登录");
		}else {
			// The bind marker is written before any branch, so it is set even when the later path
			// only shows a toast.
			GSPreferenceTool.putString(IxnoNexCommon.getInstance().getCurrentActivity(), "bindorlogin", "bind");
			if (GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "unionid","").equals("")) {	
				// Only an empty session triggers SDK re-initialisation. Otherwise the WeChat login
				// screen opens, while a stored unionid skips both and logs in automatically.
				if(IxnoNexCommon.getInstance().getSession().equals("")){//进行session判断
					new IxnoNexLoginAccount().ShowToast("微信初始化失败尝试重新初始化");
					IxnoNexCommon.getInstance().SDKInit();//初始化有乐tv
				}else{
					Intent intent=new Intent(IxnoNexCommon.getInstance().getCurrentActivity(),ChatLoginActivity.class);
					IxnoNexCommon.getInstance().getCurrentActivity().startActivity(intent);
				}
			}else {		
				String unionid=GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "unionid","");
				YouJouAccountLogin.getInstance().WX_ZiDongLogin(unionid); 
			}
		}	
	}
	
	public void ShowToast(String state) {
		// The toast is shown from handleMessage once sendMessage queues the message. Only messages
		// with what equal to 1 are handled, and their text comes from msg.obj.
		Handler hand=new Handler(){
			public void handleMessage(Message msg) {
				switch(msg.what){				
				case 1:
					Toast.makeText(IxnoNexCommon.getInstance().getCurrentActivity(), msg.obj.toString()+"", Toast.LENGTH_SHORT).show();
				break;				
					}				
				}				
			};		
		
			Message mess=Message.obtain();
			mess.what=1;
			mess.obj=state;
			hand.sendMessage(mess);		
		}
}
