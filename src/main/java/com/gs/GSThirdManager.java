/*
 * Subclasses supply getName and pay, while this class handles the server-side order. startPay
 * calls createOrder directly, and initSDKSuccess reaches it through the handler. createOrder
 * requests pay/<name>/createOrder with the product, extra params and game order number, stores the
 * returned order_no and id, then calls pay. After paying, sendOrderResult reports status 1 to
 * pay/<name>/callback and calls onPaySuccess or onPayFailed. getResult instead opens
 * HandlerResultThirdActivity to poll the order. The stored order fields are what getOrder and
 * getPraId return later.
 */
package com.gs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方支付的框架，处理好了支付的流程，使用者可以不必关心具体的支付流程，只需要通过YouJoyCommon调用具体的功能函数即可
 *
 */
public  abstract class GSThirdManager {
	/**
	 * Nothing in this class assigns it, so getURL and getPrice use their non-debug values unless
	 * it is changed.
	 */
	private  static boolean SDKDEBUG = false;		//是否是debug版
	
	private int 	mId;
	/**
	 * Overwritten by each successful createOrder reply.
	 */
	private String 	mOrder_no = "";	//从服务器返回，作为查询是否支付成功的关键
	
	abstract public String getName();				//获得统一拼音的第三方SDK名字

	/**
	 * Allows one automatic retry of createOrder. The first failure retries and sets this, and
	 * later failures toast. Nothing here resets it, so it stays set for the life of this instance.
	 */
	public boolean check_createorder = false;
	
	/**
	 * Bound to the looper of the thread that constructs the manager; message 0 makes createOrder
	 * run on that thread whichever thread calls initSDKSuccess.
	 */
	private Handler mHandler = new  Handler(){
		
		public void handleMessage(final Message msg) {
			
			switch (msg.what) {
			/**创建订单 */
			case 0:
				createOrder();
				break;
			}
			
		};
	};

	
	public void destroy(){}
	
	public void init(Context activity){

		LogUtils.i("初始化完成第四步-->", "===============init==================");

		// Initialization only delegates to the common login; no order is created here.
		IxnoNexCommon.getInstance().login(activity);
		
	}

	public void startPay(){
		createOrder();
	}
	
	protected void initSDKSuccess(){
		/** 创建订单 */
		mHandler.sendEmptyMessage(0);
	}
	
	//获得充值结果回调url
	public String getURL(){
		return SDKDEBUG? "http://203.0.113.10/sdk/index.php/external/"+getName()+"/callback" : "http://sdk.example/index.php/external/"+getName()+"/callback";
	}

	
	//获得支付金额
	public Double getPrice(){
		return SDKDEBUG? 0.01 : IxnoNexCommon.getInstance().getPrice();
	}
	
	//获得支付金额
	public int getPriceInt(){
		// Dividing by 1.0 and casting truncates, then the result is floored at 1. For example,
		// 2.99 gives 2, and 0.01 gives 0, then 1.
		int a = (int)(getPrice()/1.0);
		return Math.max(1, a);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////
	protected abstract void pay();			//支付
	public void openLogin(){}
	////////////////////////////////////////////////////////////////////////////////////////////////////////


	//当前Activity
	public Activity getCurActivity(){
		return IxnoNexCommon.getInstance().getCurrentActivity();
	}
	//服务器生成订单号
	protected void createOrder(){
		createOrderByName(getName());
	}

	public void createOrderByName(String name){
		/** 创建订单 */
		final String mName = name;
		// Captured once, so dialogs and toasts for this order use the activity that was current
		// when it started.
		final Activity activity = getCurActivity();
		GSRequestTool.startRequest(activity, new GSRequestInterface() {

			@Override
			public void onRequestFailed(String msg) {
				// The retry request starts before the flag is set. Its reply arrives
				// asynchronously after the flag is already true, so a second failure only toasts.
				// The first failure also sends error 1021.
				if (check_createorder==false) {
					createOrder();
					check_createorder = true;
					GSErrorTool.sendError("1021", IxnoNexCommon.getInstance().getCurrentActivity());
				}
				else {
					Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onRequestFinish(Object obj) {
				Log.d("ixnonex", "openPay-11-----------");
				JSONObject jsonObject = (JSONObject) obj;
				// pay is reached only after both order_no and id parse; a missing field logs the
				// exception and skips pay.
				try {
					mOrder_no = jsonObject.getString("order_no");
					mId = jsonObject.getInt("id");
					LogUtils.i("order_no==>", mOrder_no);
					LogUtils.i("mId==>", mId + "");

					Log.d("ixnonex", "openPay-12-----------");
					pay();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public boolean getActivityRunnable() {

				return true;
			}

			@Override
			public String onRequestStart() {
				Log.d("ixnonex", "openPay-10-----------");
				Map<String, String> params = new HashMap<String, String>();
				params.put("product_id", IxnoNexCommon.getInstance().getProductName());
				params.put("extra_params", IxnoNexCommon.getInstance().getProductEx());
				params.put("out_order_no", IxnoNexCommon.getInstance().getGameOrder_no());
				return NetWorkUrlTool.initUrl(activity, "pay/"+mName+"/createOrder?",
						params);
			}
		});
	}

	/**
	 * Declared final, so subclasses report through this exact request; status is always sent as
	 * "1".
	 */
	public final void sendOrderResult(final String order, final String third_order){
		final Activity activity = getCurActivity();
		GSRequestTool.startRequest(activity, new GSRequestInterface() {

			@Override
			public void onRequestFailed(String msg) {

				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
				onPayFailed();
			}

			@Override
			public void onRequestFinish(Object obj) {
				// Any non-null data value counts as success; failures toast the message and then
				// call onPayFailed.
				if (obj != null) {
					onPaySuccess();
				}
			}

			@Override
			public boolean getActivityRunnable() {

				return true;
			}

			@Override
			public String onRequestStart() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("order_no", order);
				params.put("third_order_no", third_order);
				params.put("status", "1");
				return NetWorkUrlTool.initUrl(activity, "pay/"+getName()+"/callback?",
						params);
			}
		});
	}
	
	//打开支付结果页面，查询订单结果
	public void getResult(String order){
		Intent i = new Intent();
		// Both the intent's component and startActivity rely on the current activity.
		i.setClass(getCurActivity(), HandlerResultThirdActivity.class);
		i.putExtra("order_no", order);
		getCurActivity().startActivity(i);
	}
	
	public String getPraId(){
		// Yields "0" until an order reply sets mId.
		return mId+"";
	}
	
	/**获取订单号*/
	public String getOrder(){
		return mOrder_no;			
	}

	public void onPaySuccess(){}
	public void onPayFailed(){};
	public void pause(){};
	public void Resume(){};
	public void onThirdLoginOut(){};
	 public void bindAccount(){}
}
