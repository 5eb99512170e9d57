/*
 * Demo screen for the payment SDK. Buttons with string tags 1 to 4 initialise the SDK, request
 * user data or open the pay flow, and tag 5 throws an exception. The TvPayListener callbacks for
 * initialisation, payment result and balance show alert dialogs, and most other callbacks are
 * empty. onCreate installs CrashHandler and starts method tracing, which onDestroy stops.
 */
package com.ixnonex.youjoypay;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Debug;
import android.view.Menu;
import android.view.View;

import com.ixnonex.strugglelandlord.CrashHandler;
import com.ixnonex.tvpay.LoginAccount;
import com.ixnonex.tvpay.TvPayListener;
import com.ixnonex.tvpay.IxnoNex;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnonexAccount;

public class MainActivity extends GSYJActivity implements TvPayListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CrashHandler.getInstance().init(getApplicationContext());
		Debug.startMethodTracing();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public void onButtonClick(View view) {
		super.onButtonClick(view);
		
		// Tags are read as Strings, so each focusable view here needs one; a null tag would fail
		// at equals.
		String tag = (String) view.getTag();
		
		if(tag.equals("1")){
			// Registers this activity for TvPayListener callbacks, then initialises the SDK with
			// the same arguments that onSDKInitialize uses.
			IxnoNexCommon.getInstance().registerSDKListener(this);
			IxnoNex.init(1006, "1005", IxnoNexCommon.PROD_ENV, 1005, this);
		}else if(tag.equals("2")){
			IxnoNexCommon.getInstance().requestUserData();
		}else if(tag.equals("3")){
			// Tags 3 and 4 both open the pay flow with the same fixed arguments.
			IxnoNexCommon.getInstance().openPay("15", "1234567890", "156489145649841");
		}else if(tag.equals("4")){
			IxnoNexCommon.getInstance().openPay("15", "1234567890", "156489145649841");
		}else if(tag.equals("5")){
			//故意触发异常
			int result = 2/0;
		}
	}

	@Override
	public void onSDKInitSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("初始化成功");
		builder.setPositiveButton("确定",null);
		builder.show();
	}

	@Override
	public void onExitPay() {
		
	}

	@Override
	public void onPayResult(Boolean isSuccess, int errorCode, String amount,
			String cpOrderId, String spQueryId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		// The dialog shows an empty message whatever isSuccess and errorCode hold.
		builder.setMessage("");
		builder.setPositiveButton("确定",null);
		builder.show();
	}

	@Override
	public void onLoginSuccess(LoginAccount account) {
		
	}

	@Override
	public void onSDKInitFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("初始化失败");
		builder.setPositiveButton("确定",null);
		builder.show();
	}

	@Override
	public void onLoginFailed() {
		
	}

	@Override
	public void onBalanceUpdated(int newBalance) {
		showAccout(newBalance);
	}
	
	public void showAccout(int newBalance){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("账户余额为："+newBalance);
		builder.setPositiveButton("确定",null);
		builder.show();
	}

	@Override
	public void onSDKInitialize() {
		// Runs init again with the tag 1 arguments, without registering the listener a second
		// time.
		IxnoNex.init(1006, "1005", IxnoNexCommon.PROD_ENV, 1005, this);
	}

	@Override
	public void getNetErrorMessage(String message) {
	}

	@Override
	public void onPaySucc(String orderId, String productId) {
	}

	@Override
	public void onCanCalPay() {
	}

	@Override
	public void onPayFailed() {
	}

	@Override
	public void TouristLogin() {
	}

	@Override
	public void AccountLogin() {
	}

	@Override
	public void getIxnonexInfo(IxnonexAccount account) {
	}

	@Override
	public void WxLogin() {
	}

	@Override
	public void getIxnonexWXInfo(int wxaccount, int isbind, String nickname, String headimgurl) {
	}

	@Override
	public void getIxnonexGestureInfo(String info) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Debug.stopMethodTracing();
	}
	
}
