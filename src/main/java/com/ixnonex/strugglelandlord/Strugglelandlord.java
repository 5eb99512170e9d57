/*
 * Hosts the Cocos2d-x game as an Android activity and bridges it to Lua scripts and to an account
 * and payment SDK. A single static instance is set in onCreate, and the static methods called from
 * Lua reach the activity through it, so those methods need onCreate to have run first. Lua
 * registers numeric callback handles. SDK listener callbacks turn login, balance and payment
 * events into prefixed strings such as "account:..." or "balance:...", and sdkFuncFeedLua posts
 * them to the GL thread. While the activity is alive, a background thread sends the pause state to
 * Lua every eight seconds; other helpers report network state, download a head image and open or
 * dismiss a web view activity.
 */
package com.ixnonex.strugglelandlord;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.ixnonex.download.DownloadHelper;
import com.ixnonex.luaj.LuaJInterface;
import com.ixnonex.tvpay.LoginAccount;
import com.ixnonex.tvpay.TvPayListener;
import com.ixnonex.tvpay.IxnoNex;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnoNexLoginAccount;
import com.ixnonex.tvpay.IxnonexAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ExitApp.ExitApp;
import org.OpenUDID.OpenUDID_manager;
import org.Umeng.Umeng;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Strugglelandlord  extends Cocos2dxActivity implements TvPayListener,DownLoadListener{
	public static final String TAG = "Strugglelandlord";
	/**
	 * Assigned in onCreate. Every static bridge method dereferences it, so a call made before
	 * onCreate throws NullPointerException.
	 */
	public static Strugglelandlord strugglelandlord = null;
	/**
	 * True while the web view activity is open. openWebview sets it; onActivityResult and
	 * removeWebView clear it.
	 */
	static boolean sCaptureTouch = false;
	
	/**
	 * Created when the class loads, on that thread's looper. Message 100, posted by
	 * removeAndroidWebView, clears the web view flag on that thread.
	 */
	public static Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 100:
					strugglelandlord.removeWebView();
					break;
			}
		}
	};
	
	/**
	 * Loop condition of the heartbeat thread. onDestroy sets it false, so the loop ends after its
	 * current sleep and one last send.
	 */
	private boolean mAlive = true;
	
	static {
		 System.loadLibrary("game");
	}
	
	/**
	 * Sent to Lua by each heartbeat: "0" after onResume and "1" after onPause.
	 */
	private String heartBeat_ = "0";
	
	/**
	 * Default scene description, replaced by provideOnQueryJson.
	 */
	private String mSceneJson = "{\"_scene\": \"com.ixnonex.strugglelandlord:Strugglelandlord\"," +
			"\"_commands\": {\"confirm\": [ \"\u0237\ufffd\ufffd\", \"\ufffd\ufffd\ufffd\ufffd\" ]," +
			"\"return\": [ \"\ufffd\ufffd\ufffd\ufffd\", \"\ufffd\u02f3\ufffd\" ]," +
			"\"menu\": [ \"\ufffd\u02f5\ufffd\", \"Menu\" ]}," +
			"\"_fuzzy_words\": {}}";
	
	/**
	 * 录音及回调引用
	 */
	private int voiceFuncFeedback = 0;
	/**
	 * Lua function handles, where zero means none is registered. The bridge calls pass them on
	 * exactly as stored.
	 */
	private int sdkFuncFeedback = 0;
	private int heartBeatFuncFeedback = 0;
	/**
	 * Passed to the crash handler, the download helper and the SDK init. Channel 1129 turns on
	 * key-up handling and third-party login.
	 */
	int gameId = 1006;
	int channelId = 1005;
	
	/**
	 * JAVA注册回调引用
	 * 
	 * @param feedbackFunc
	 */
	public static void registerVoiceBridge(int feedbackFunc) {
		// Stores the handle only. The Lua function it names is released in deregisterVoidBridge or
		// in onDestroy.
		strugglelandlord.voiceFuncFeedback = feedbackFunc;
	}

	/**
	 * 取消注册录音回调
	 */
	public static void deregisterVoidBridge() {
		Cocos2dxLuaJavaBridge
				.releaseLuaFunction(strugglelandlord.voiceFuncFeedback);
		// Zeroed after release so that onDestroy does not release the same handle a second time.
		strugglelandlord.voiceFuncFeedback = 0;
	}

	public static void registerSDKBridge(int feedbackFunc) {
		strugglelandlord.sdkFuncFeedback = feedbackFunc;
	}

	public static void registeHeartBeatBridge(int feedbackFunc) {
		strugglelandlord.heartBeatFuncFeedback = feedbackFunc;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The crash handler is set up first, so the events "ana_0" and "ana_1"
		// bracket the rest of startup. The static instance is assigned before the download helper,
		// the SDK listener and the heartbeat, whose callbacks reach the activity through it.
		super.onCreate(savedInstanceState);
		CrashHandler.setContext(
				this, channelId);
		CrashHandler.addEvent("", "ana_0", "c");
		if(channelId == 1129){
			Cocos2dxGLSurfaceView.USEKEYUP = true; 
		}
		OpenUDID_manager.sync(this);
		ExitApp.sync(this);
		Umeng.sync(this);
		// 设置统计场景类型为游戏
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_GAME);
		
		strugglelandlord = this;

		getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		DownloadHelper
				.init(getApplicationContext(), new LuaJInterface() {

					@Override
					public void callLuaFunctionWithString(
							final int funcationId, final String args) {
						// Download results arrive off the game thread and are re-posted so that
						// the Lua function runs on the GL thread.
						strugglelandlord.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge
										.callLuaFunctionWithString(
												funcationId, args);
							}
						});
					}
				});
		DownloadHelper.setChannelId(channelId);
		ZDownload.getInstance().setContext(this);
		ZDownload.getInstance().setDownLoadListenerr(this);
		
		IxnoNexCommon.getInstance().registerSDKListener(this); 
		// Runs after the listener is registered, so the SDK's init callbacks reach this activity.
		onSDKInitialize();
		
		startHeartBeat();
		
		mAlive = true;
		CrashHandler.addEvent("", "ana_1", "c");
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 关闭录音引用
		if (strugglelandlord.voiceFuncFeedback != 0) {
			Cocos2dxLuaJavaBridge
					.releaseLuaFunction(strugglelandlord.voiceFuncFeedback);
			strugglelandlord.voiceFuncFeedback = 0;
		}
		
		IxnoNexCommon.getInstance().exit(this);
		mAlive = false;
	}

	public static void provideOnQueryJson( final String json ){
            // Written at once on the calling thread and then again on the UI thread.
            Strugglelandlord.strugglelandlord.mSceneJson = json;
            Strugglelandlord.strugglelandlord.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                            Strugglelandlord.strugglelandlord.mSceneJson = json;
                    }
            });
    }
	
	// 退出游戏
	public static void exitGameAlert() {
		// 程序退出时保存日志
		CrashHandler.addEvent("", "exitGame", "a");
		// Logs are saved before the kill because killProcess ends the process without any further
		// lifecycle callbacks.
		CrashHandler.saveLogs();
		MobclickAgent.onProfileSignOff();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		heartBeat_ = "0";
	};

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		heartBeat_ = "1";

	};

	public void kill_activity() {
		// Posted to the UI thread, where the analytics and SDK exit calls run before the process
		// is killed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MobclickAgent.onKillProcess(strugglelandlord);
				IxnoNexCommon.getInstance().onExitPay();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	};

	public static Strugglelandlord getInstance(){
		return strugglelandlord;
	}
	
	public static boolean getsCaptureTouch(){
		return sCaptureTouch;
	}

	public static void openAndroidWebView(String url){
		Strugglelandlord.getInstance().openWebview(url);
	}
	/*
	 * open Android WebView
	 */
	public void openWebview(String url) {
		// Set before the activity starts, so key presses are diverted from that moment on.
		sCaptureTouch = true;
		Intent intent = new Intent();
		ComponentName componetName = new ComponentName(
				"com.ixnonex.strugglelandlord",
				"com.ixnonex.strugglelandlord.WebViewFee");
		intent.setComponent(componetName);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		intent.putExtras(bundle);
		// The result comes back through onActivityResult, which clears the flag whatever the
		// request code or result.
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		sCaptureTouch = false;
	}
	
	public static void removeAndroidWebView(){
		// Posts through mHandler, so it can be called from any thread, including the GL thread
		// from Lua. The "closeit" payload is never read.
		mHandler.obtainMessage(100, "closeit").sendToTarget();
	}
	
	public void removeWebView(){
		sCaptureTouch = false;
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event){
		if(sCaptureTouch){
			removeWebView();
		}
		return false;
	}

	public static void initSDK(){
	}
	/**
	 * Each message retries login, which reschedules this handler itself.
	 */
	private final Handler getUserAccountHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			login();
		}
	};
	/**
	 * Does something only on channel 1129. Each call increments count first, and when no account
	 * info exists yet it schedules a retry 500 ms later while count <= 20. That gives 21 attempts
	 * at most, about ten seconds of retries. A login string is sent only when the fail reason is
	 * the empty string, not null.
	 */
	public static void login() {
		if(IxnoNexCommon.getInstance().getAppChannel() == 1129){
			count++;
		
			LoginAccount loginAccount = IxnoNexCommon.getInstance().getThirdUserInfo();
			if(loginAccount != null){
				if (loginAccount.getFailResion() != null && loginAccount.getFailResion().equals("")) {
					if(IxnoNexCommon.getInstance().getAppChannel() == 1129){
						String uid = loginAccount.getUId();
						String strName = loginAccount.getName();
						if(TextUtils.isEmpty(strName.trim())  ||strName.equals("null")){
							// A blank name, or the text "null", is replaced by the uid from index
							// 8 on. For example, uid "abcdefgh1234" gives "1234".
							strName = uid.substring(8, uid.length());
						}
						// The separator lets Lua split the uid from the name: uid "u1" and name
						// "Bob" give "login:u1_^`&_Bob".
						String param = "login:" + uid + "_^`&_" + strName;
						Log.e("addEvent", param);
						strugglelandlord.sdkFuncFeedLua(param);
					}
				}
			}else{
				// 尚未取得第三方账号信息时延时重试
				if(count <= 20){
					strugglelandlord.getUserAccountHandler.sendEmptyMessageDelayed(0, 500);
				}
			}
		}
	}
	
	static int count = 0;
	/**
	 * Set by pullbalance so the next gesture-info callback is skipped once. The login entry points
	 * clear it.
	 */
	static boolean cannotRAccount = false;
	public static void openPay(){
	}
	
	public static void openPay(String propId,String uid){
		IxnoNexCommon.getInstance().openPay(
				propId, 
				uid, "chuangyunfang");
	}
	public static void pullbalance(){
		cannotRAccount = true;
		 IxnoNexCommon.getInstance().requestUserData();
	}
	
	public static void pay(String orderId, int amount,String payload){
	}
	
	public static void openLogin(int account) {
		cannotRAccount = false;
		// Codes: 11 binds a phone, 12 calls BindLoginWx, 2 opens account login, 3 does nothing,
		// and any other value opens tourist login.
		if (account == 11) {
			IxnoNexLoginAccount.BindPhone();
		} else if(account == 12){
			IxnoNexLoginAccount.BindLoginWx();
		}else {
			if (account == 2) {
				strugglelandlord.AccountLogin();
			} else if (account == 3) {
				// 不做处理
			} else {
				// 进入游戏
				strugglelandlord.TouristLogin();
			}
		}
	}
	
	public static void weiChatLogin(String headImg_Floder,String headImg_name) {
		cannotRAccount = false;
		// Stored so that WxLogin can hand the head-image folder and name to setPN.
		h_Floder = headImg_Floder;
		h_Img_name = headImg_name;
		strugglelandlord.WxLogin();
	}
	public static String getPhoneNum(){
		return IxnoNexCommon.getInstance().getPhoneNum();
	}
	/**
	 * 切换账号
	 */
	public static void changeAccount(){
	        IxnoNexLoginAccount.changeAccount(true,strugglelandlord);
	    }
	public static String getChannel() {
		String channel = "";
		try {
			ApplicationInfo appInfo = strugglelandlord.getPackageManager()
					.getApplicationInfo(strugglelandlord.getPackageName(),
							PackageManager.GET_META_DATA);
			// Returns "" only when the package lookup fails. A missing key gives null from
			// getString.
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}
	
	public static  int getVipLevel(){
		return 0;
	}


	/**
	 * Keeps at most 7 characters from the range U+4E00 to U+9FA5. Any other character is kept
	 * while the result is shorter than 15, and that length counts the kept CJK characters too. For
	 * example, 9 CJK characters followed by "abc" keep 7 CJK characters, drop 2, then append "abc"
	 * (7 < 15), giving 10 characters.
	 */
	public static String getNickname() {
		String nickname = IxnoNexCommon.getInstance().getWxName();
		String resultName="";
		int hCount=0;
		
		for(int i=0;i<nickname.length();i++){
			char c = nickname.charAt(i);
			String st = c+"";
			Pattern p = Pattern.compile("[\u4e00-\u9fa5]");    
			Matcher m = p.matcher(st);  
			if(m.matches()){
				if(hCount<7){
					resultName+=c;
				}
				hCount++;
			}else{
				if(resultName.length()<15){
					resultName+=c;
				}
			}
		}
		return resultName;
	}
	
	// sdk回调lua
		public void sdkFuncFeedLua(final String value) {
			// The handle is read when the runnable runs on the GL thread, not when it is posted.
			strugglelandlord.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
							strugglelandlord.sdkFuncFeedback, value);
				}
			});
		}
		@Override
		public Cocos2dxGLSurfaceView onCreateView () {
			Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView( this );

				// Red 5, green 6, blue 5 and alpha 0 bits, with a 16-bit depth buffer and an 8-bit
				// stencil buffer.
				glSurfaceView.setEGLConfigChooser( 5 , 6 , 5 , 0 , 16 , 8 );

			return glSurfaceView;
		}
		
		@Override
		public void onBalanceUpdated(int bal) {
			// For example, a balance of 250 is sent as "balance:250".
			sdkFuncFeedLua("balance:" + Integer.toString(bal));
		}

		@Override
		public void onExitPay() {
			sdkFuncFeedLua("exitpay:" + Integer.toString(0));
		}

		@Override
		public void onPayResult(Boolean isSuccess, int errorCode, String amount,
				String cpOrderId, String spQueryId) {
			// Forwards any result that has a non-null spQueryId, whatever isSuccess says.
			if (spQueryId != null ) {
				sdkFuncFeedLua("deduct:" + amount);
			}
		}

		@Override
		public void onSDKInitFailed() {
			Log.d("ixnonex","\ufffd\ufffd\u02bc\ufffd\ufffd\u02a7\ufffd\ufffd-----------");
		}

		@Override
		public void onSDKInitSuccess() {
			Log.d("ixnonex","\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\u0279\ufffd-----------");
			
		}
		static String h_Floder;
		static String h_Img_name;
		static String userName;
		static int yuprogress = 0;
		/*
		 * Loading WX head_img. 
		 */
		public static void loadImage(final String murl, final String path) {
			
			// Runs off the calling thread and returns at once. For murl ".../head.jpg" and path
			// "/x", the body is written to "/x/shead.jpg" and then renamed to "/x/c_head.jpg".
			new Thread() {
				public void run() {
					try {
						URL url = new URL(murl);
						HttpURLConnection connection = (HttpURLConnection) url
								.openConnection();
						connection.setConnectTimeout(5000);
						InputStream is = connection.getInputStream();
													
							File file = new File(path);
							String[] arg = { "chmod","700",path};
							Runtime.getRuntime().exec(arg);
							if (!file.exists()) {
								file.mkdirs();
							}
						if (!file.exists()) {
							file.mkdirs();
						}
						// 以请求地址的最后一段作为文件名
						String name = murl
								.substring(murl.lastIndexOf("/") + 1);
						File file_old = new File(file + "/" + name);
						if (file_old.exists()) {
							// deleteOnExit only schedules removal for when the VM exits; it does
							// not delete now.
							file_old.deleteOnExit();
						}
						File tempFile = new File(file + "/s" + name);

						if (!tempFile.exists()) {
							tempFile.createNewFile();
						}
						if (!tempFile.exists()) {
							tempFile.createNewFile();
						}

						connection.connect();
						FileOutputStream fos = new FileOutputStream(tempFile);

						byte[] buffer = new byte[256];
						// The body is copied only for response codes up to 400. Otherwise the temp
						// file stays empty but is still renamed.
						if (connection.getResponseCode() <= 400) {
							while (true) {
								int i = is.read(buffer);
								if (i == -1) {
									break;
								}
								fos.write(buffer, 0, i);
							}
							fos.flush();
							fos.close();
						}
						connection.disconnect();
						
						if (tempFile != null) {
							try {
								
								tempFile.renameTo(new File(path + "/c_" + name));
							
							} catch (Exception e) {
								
							}
						}
					} catch (IOException e) {
					
						e.printStackTrace();
					}
				}
			}.start();
		}
		public void startHeartBeat() {
			// The handler is bound to the looper of the thread calling startHeartBeat, the UI
			// thread from onCreate. The sender thread sleeps first, so the first beat comes 8
			// seconds after start.
			Handler handle = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					strugglelandlord.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
									strugglelandlord.heartBeatFuncFeedback,
									heartBeat_);
						}
					});
				}
			};
			Thread t = new Thread() {
				@Override
				public void run() {
					super.run();
					while (mAlive) {
						try {
							Thread.sleep(8000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						handle.sendEmptyMessage(0);
					}
				}
			};
			t.start();
		}
		@Override
		public void onLoginSuccess(LoginAccount loginAccount) {
			String uid = "";
			// A uid of "cancel" sends a bare "account:". Any other uid becomes "account:<uid>",
			// used both as the analytics profile id and as the Lua message.
			if (loginAccount.getUId().equals("cancel")) {
				uid = "account:";
			} else {
				uid = "account:" + loginAccount.getUId();
				MobclickAgent.onProfileSignIn(uid);
			}
			userName = loginAccount.getName();
			sdkFuncFeedLua(uid);
			CrashHandler.addEvent(loginAccount.getUId(),
					"LoginSuc_" + loginAccount.getUId(), "d");

		}
		@Override
		public void onLoginFailed() {
					
		}
		
		@Override
		public void getIxnonexInfo( IxnonexAccount account) {
			String uid = "account:" + account.getUid();
			// Same convention as onLoginSuccess, but the prefix is built before the cancel check.
			if (account.getUid().equals("cancel")) {
				uid = "account:";
			} else {
				MobclickAgent.onProfileSignIn(uid);
			}
			sdkFuncFeedLua(uid);
			CrashHandler.addEvent(account.getUid(),
					"LoginSuc_" + account.getUid(), "d");
		}
		@Override
		public void getIxnonexGestureInfo(String string) {
			// Never calls Lua. It only records a profile sign-in, and skips even that once right
			// after pullbalance.
			if(cannotRAccount){
				cannotRAccount = false;
			}else{
				String uid = "account:" + string;
				if (!string.equals("cancel")) {
					MobclickAgent.onProfileSignIn(uid);
				}
			}
		}
		@Override
		public void getIxnonexWXInfo(int gold, int type, String id,
				String extra_name) {
			// Sends "account:<id>:<extra_name>". A type of -1 sends a bare "account:" instead.
			String uid = "account:" + id + ":" + extra_name;
			if (type == -1) {
				uid = "account:";
			} else {
				MobclickAgent.onProfileSignIn(uid);
			}
			sdkFuncFeedLua(uid);
		
		}
		@Override
		public void getNetErrorMessage(String string) {
			CrashHandler.addEvent("", string, "e");
		}
		public void showTip(String string) {
				
		}
		@Override
		public void onCanCalPay() {

		}
		@Override
		public void onPayFailed() {
			
		}
		/**
		 * 初始化SDK
		 */
		@Override
		public void onSDKInitialize() {
			IxnoNex.init(gameId, "有乐斗地主", IxnoNexCommon.PROD_ENV,
					channelId, strugglelandlord);
		}
		@Override
		public void AccountLogin() {
			IxnoNexLoginAccount.openLogin("account");
		}
		@Override
		public void TouristLogin() {
			IxnoNexLoginAccount.openLogin("tourist");
		}
		
		@Override
		public void WxLogin() {
			// The head-image folder and name must be set before the WeChat login opens.
			IxnoNexLoginAccount.setPN(h_Floder,h_Img_name);
			IxnoNexLoginAccount.openLogin("wxLogin");
		}
		/**
		 * 返回更新进度
		 */
		public static int getProgress() {
			return yuprogress;
		}

		// 进度显示
		@Override
		public void onProgress(final int progress) {
			// yuprogress counts toasts shown, and a toast appears once progress reaches the next
			// multiple of 10. For progress 0, 5, 10, 35: 0 shows (count becomes 1), 5 does not, 10
			// shows (count 2), and 35 shows (count 3). Only one step is taken per call, and
			// getProgress returns this count, not a percent.
			if (progress >= yuprogress * 10) {
				yuprogress++;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(Strugglelandlord.this, progress + "",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		@Override
		public void exit() {

		}
		/**
		 * 更新状态回调
		 * 
		 * @param state
		 * @param message
		 */
		@Override
		public void downloadCallback(int state, String message) {

		}
		/**
		 * 弹出toast提示
		 * 
		 * @param str
		 */
		@Override
		public void Downloadtip(final String str) {
			Strugglelandlord.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(Strugglelandlord.this, str + "",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	@Override
	public void onPaySucc(String product_name,String price){
		// The price must parse as an int, or Integer.parseInt throws NumberFormatException.
		UMGameAgent.pay(Integer.parseInt(price), product_name, 8,Integer.parseInt(price),8);
	}
	public static String getWechatHeadUrl(){
		String url=IxnoNexCommon.getInstance().getWxAvatarUrl();
		// Null from the SDK becomes "" so Lua always gets a string.
		if(url==null){
			url="";
		}
		return url;
	}

	public static int isNetWorkAvailble() {
		ConnectivityManager connectivity = (ConnectivityManager) strugglelandlord
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				if (info.getState() == NetworkInfo.State.CONNECTED) {
					// isWifiEnabled is true whenever the active network is connected, so once the
					// checks above pass the result is 1. The GPS check is evaluated first.
					if (isGpsEnabled() || isWifiEnabled()) {
						return 1;
					}
				}
			}
		}

		return 0;
	}

	public static boolean isGpsEnabled() {
		LocationManager lm = ((LocationManager) strugglelandlord
				.getSystemService(Context.LOCATION_SERVICE));
		List<String> accessibleProviders = lm.getProviders(true);
		// getProviders(true) lists only enabled location providers.
		return accessibleProviders != null && accessibleProviders.size() > 0;
	}

	public static boolean isWifiEnabled() {
		ConnectivityManager mgrConn = (ConnectivityManager) strugglelandlord
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager mgrTel = (TelephonyManager) strugglelandlord
				.getSystemService(Context.TELEPHONY_SERVICE);

		return ((mgrConn.getActiveNetworkInfo() != null && mgrConn
				.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) || mgrTel
				.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);

	}
	public static int isWifi(){
		ConnectivityManager connectivityManager = (ConnectivityManager) strugglelandlord.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		 // Returns 1 only when the active network is Wi-Fi, and 0 when there is none.
		 return activeNetInfo==null ? 0 : activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI ? 1 : 0;
	}
	protected static void chmodFiles(){
		File fil=getContext().getFilesDir();
		// Walks every prefix of the files directory. A path "/data/data/p/files" yields "/",
		// "/data/", "/data/data/" and so on. Each prefix is created if missing, marked readable
		// and writable for the owner, and given chmod 755. The exec is not waited on.
		String[] paths=fil.getAbsolutePath().split("/");
		String tpath="";
		for(int i=0;i<paths.length;i++){
			tpath=tpath+paths[i]+"/";
			File tmpFile=new File(tpath);
			if(!tmpFile.exists()){
				tmpFile.mkdir();
			}
			tmpFile.setWritable(true);
			tmpFile.setReadable(true);
			String[] chmodArgs = {"chmod", "755",tpath};
			try {
				Runtime.getRuntime().exec(chmodArgs);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		
		
	}
}
