/*
 * Completes third-party logins by exchanging an external user id for a local account through
 * account/thirdPartyLogin. On success the returned user_id and gold go into the IxnoNexCommon
 * singleton, the login lock is cleared, and the account type is recorded in preferences. The two
 * login flows differ in the labels and account type they set. The second also, on channel 1011
 * while the account type is tourist, calls checkBind to bind through user/bindThirdParty. A
 * matching bind starts payment through the third manager. Every callback here reports itself
 * runnable, so results are delivered whenever the request completes.
 */
package com.gs;

import android.content.Context;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GSThirdAccount {
	
	/**风行账号登陆*/
	public static void getAccountFengXing(final String id, final Context context, final String sign, final String name ){
		
		// A null context skips the login entirely; this flow uses the no-dialog startRequest, so
		// no progress dialog appears.
		if(context!=null) {
			LogUtils.i("风行登陆成功==>", "开始调用自己的登陆接口");
			GSRequestTool.startRequest(new GSRequestInterface() {
				@Override
				public String onRequestStart() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("third_user_id", id);	
					LogUtils.i("风行登陆成功third_user_id==>", "============id=========>"+id);
					return NetWorkUrlTool.initUrl(context,
							"account/thirdPartyLogin?", params);
				}

				@Override
				public void onRequestFinish(Object obj) {
					if (obj instanceof JSONObject) {
						
						try {
							// sign only selects which login-type label is stored as the phone
							// number; any value other than the two checked leaves it unchanged.
							if(sign.equals("account")){ LogUtils.i("风行登陆方式==>", "============sign=========>"+sign);IxnoNexCommon.getInstance().setmPhoneNum("风行登录");} else if(sign.equals("tourist")) {
								LogUtils.i("风行登陆方式==>", "============sign=========>"+sign);
								IxnoNexCommon.getInstance().setmPhoneNum("游客登录");}
							// If user_id or gold is missing, the JSONException skips every later
							// state update, though the label above may already be set.
							String userId = String.valueOf(((JSONObject) obj)
									.getInt("user_id"));
							IxnoNexCommon.getInstance().setmGold(((JSONObject) obj)
									.getInt("gold"));
							// The lock is reset to 0 on success and in onRequestFailed, so both
							// outcomes release it.
							IxnoNexCommon.getInstance().setLockLogin(0);
							IxnoNexCommon.getInstance().setAccountType("fenxing");
							IxnoNexCommon.getInstance().onThirdLoginSuccess(name, userId);
							/** 登录记录 */
							GSPreferenceTool.putString(context, "accounttype", "风行");
							
						} catch (JSONException e) {
					
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onRequestFailed(String msg) {		
					// Failure shows the message with a suffix appended and changes no login state
					// other than the lock.
					IxnoNexCommon.getInstance().setLockLogin(0);
					Toast.makeText(context, msg+"失败", Toast.LENGTH_SHORT).show();
	
				}

				@Override
				public boolean getActivityRunnable() {
			
					return true;
				}
			});
		}
	}
	
	/**乐视账号登陆*/
	  public static void  getAccount(final String id, final Context context, final String name){
		  
			if(context!=null)
				GSRequestTool.startRequest(new GSRequestInterface() {
					@Override
					public String onRequestStart() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("third_user_id", id);	
					
						return NetWorkUrlTool.initUrl(context,
								"account/thirdPartyLogin?", params);
					}

					@Override
					public void onRequestFinish(Object obj) {
						if (obj instanceof JSONObject) {
							
							try {
								
							
								
								// checkBind runs before the account type is overwritten with
								// "account" a few lines below, so the tourist check inside it
								// still sees the old type; the local user_id read here is what it
								// sends as third_user_id.
								String userId = String.valueOf(((JSONObject) obj)
										.getInt("user_id"));
								/**乐视进来即绑定操作*/
								if(IxnoNexCommon.getInstance().getAppChannel()==1011&&IxnoNexCommon.getInstance().getAccountType().equals("tourist")){
									checkBind(userId,context);
									LogUtils.d("leshibind", "开始绑定");
								}
								IxnoNexCommon.getInstance().setmGold(((JSONObject) obj)
				                        .getInt("gold"));
								IxnoNexCommon.getInstance().setLockLogin(0);
								IxnoNexCommon.getInstance().setAccountType("account");
								IxnoNexCommon.getInstance().onThirdLoginSuccess(name, userId);
							   
								/** 登录记录 */
								GSPreferenceTool.putString(context, "accounttype", "乐视");
							} catch (JSONException e) {
								
								
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onRequestFailed(String msg) {
					
						
						IxnoNexCommon.getInstance().setLockLogin(0);
						Toast.makeText(context, msg+"失败", Toast.LENGTH_SHORT).show();
		
					}

					@Override
					public boolean getActivityRunnable() {
				
						return true;
					}
				});
			
		}
	  /**绑定请求*/
	  public static void checkBind(final String uid,final Context activity){
		 /**绑定开始时是否游客（回复前登录方式可能已改为account）*/
		 final boolean tourist = IxnoNexCommon.getInstance().getAccountType().equals("tourist");
		 // Uses the dialog-showing startRequest with the given context, and onRequestFailed is
		 // empty, so a failed bind gives no feedback beyond hiding the dialog.
		 GSRequestTool.startRequest(activity, new GSRequestInterface() {

				@Override
				public boolean getActivityRunnable() {
					
					return true;
				}

				@Override
				public void onRequestFinish(Object obj) {
					if (obj instanceof JSONObject) {
						
						try {
							// Binding counts as done only on channel 1011, when the account was
							// tourist at the start, and when the returned user_id equals the
							// current user id. Otherwise the already-bound toast is shown.
							// startPay runs before the bind flag is set.
							String id = String.valueOf(((JSONObject) obj)
									.getInt("user_id"));
							/**比较user_id*/
							if(IxnoNexCommon.getInstance().getAppChannel()==1011&&tourist&&IxnoNexCommon.getInstance().getUserId().equals(id)){
							/**完成绑定，调用支付进行支付请求*/
								LogUtils.d("leshibind", "绑定完成");
								IxnoNexCommon.getInstance().getThirdManager().startPay();
								IxnoNexCommon.getInstance().setmBindFlag(true);
								
							}else{
								/**绑定乐视帐号已存在toast提示*/
								
								Toast.makeText(activity, "该乐视账号已经被绑定过，请登陆乐视账号进行支付", Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				}

				@Override
				public void onRequestFailed(String msg) {
					
					
				}

				@Override
				public String onRequestStart() {
					Map<String, String> params = new HashMap<String, String>();
					params.put("third_user_id", uid);
					
					// The bind endpoint receives the uid passed in as its third_user_id parameter.
					return NetWorkUrlTool.initUrl(activity, "user/bindThirdParty?", params);
				}


			});
		
		 
	  }
}
