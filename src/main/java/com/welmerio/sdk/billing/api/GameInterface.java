/*
 * Runs a TV game billing SDK behind static methods. initializeApp shows a blocking loading dialog
 * and registers a broadcast receiver. On a background HandlerThread it fetches a boot address and
 * then the full address list, retrying on failure. Once the addresses are parsed, messageHandler
 * either launches the app-center activity with the game id, or downloads its installer, shows
 * progress, checks the MD5, installs it and kills the process. doBilling and doMonthBilling hand
 * off to the app center's Payment activity; results come back as broadcasts named with the game
 * id, and pending orders are polled per order until success or the retry count runs out.
 */
package com.welmerio.sdk.billing.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmerio.sdk.billing.download.FileDownloader;
import com.welmerio.sdk.billing.download.FileDownloaderHttp;
import com.welmerio.sdk.billing.download.MD5;
import com.welmerio.sdk.billing.download.PackageUtils;
import com.welmerio.sdk.billing.utils.Check;
import com.welmerio.sdk.billing.utils.GlobalData;
import com.welmerio.sdk.billing.utils.ResourcesUtils;
import com.welmerio.sdk.billing.utils.SdkLoger;
import com.welmerio.sdk.billing.utils.net.ConnectPost;
import com.welmerio.sdk.billing.utils.net.NetworkConnect;
import com.welmerio.sdk.billing.utils.net.ParseJson;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static, so a process holds one SDK session. Each listener field is a single slot
 * that the latest call replaces, and mContext is overwritten by doBilling. Later startActivity,
 * finish and cast-to-Activity calls use whatever context was stored last.
 */
public class GameInterface {

	static Context mContext;

	/**
	 * gameId is part of the broadcast action names registered in initializeApp, so it must be set
	 * before registration. Pay and month result broadcasts for other ids are never matched.
	 */
	static int gameId = 0;
	private static String gameName = "";
	private static String provider = "";
	private static String serviceTel = "";

	// 计费接口回调类
	public interface IPayCallback {
		/**
		 * 6: 计费参数错误 3: 网络连接失败，订单无法查询 2: 计费处理中 0: 计费成功 7: 订单未生成
		 */
		void onResult(int resultCode, String payIndex, Object data);
	}

	// 回调接口：AppUserId验证结果
	public interface IAppUidCallback {
		// resultCode: 0 成功 1失败
		void onResult(int resultCode, String appUserId);
	}

	// 下载进度条
	static ProgressBar progressBar;
	// 下载apk的总长度
	static int totalSize = 0;
	// 当前计费项代码
	static String billingIndex;

	/**
	 * Holds only the listener from the most recent doBilling call. Results for older orders still
	 * being polled are delivered here too, tagged with the current billingIndex.
	 */
	static IPayCallback payCallback;
	static IMonthPayback monthPayback;

	// 进度条布局
	private static RelativeLayout loadingLayout;

	private static IAppUidCallback appUidCallback;

	private static String payExtStr;
	private static String monthExtStr;

	// 加载对话框
	private static Dialog loadingDialog;

	/**
	 * Bound to the looper of the HandlerThread created in initializeApp, so the network calls in
	 * the address runnables run off the main thread. exit quits this looper, which drops any
	 * runnables still queued.
	 */
	private static Handler mHandler;

	// 进度显示统计
	private static TextView progressText;
	// 下载文件保存路径
	private static String downloadPath;
	// 进度加载前缀和后缀信息
	private static String downloadProgressPrefix = "下载游戏大厅，已完成：";
	private static String downloadProgressSuffix = "，完成后请重启游戏";

	/**
	 * Opened in initializeApp and null before that. It persists the flags isFirstStart, isActivate
	 * and httpOrhttps across launches, and the download and receiver paths dereference it without
	 * a check.
	 */
	static SharedPreferences prefs = null;

	static FileDownloader fileDownloader = null;
	static FileDownloaderHttp fileDownloaderHttp = null;

	/**
	 * Maps a pending order's sequenceId to the phone number from its pending broadcast.
	 * queryResult reads it to tell the app center about an anonymous success.
	 */
	static HashMap<String, String> telephoneMap = new HashMap<String, String>();

	/**
	 * Loaded from prefs in initializeApp. The launch paths write false to prefs but leave this
	 * field unchanged, so every launch in one session sends the value read at start-up.
	 */
	private static boolean firstStart = true;

	/**
	 * Set from each login broadcast, whose extra defaults to true when absent. While true, the
	 * success paths blank userName before logging.
	 */
	static boolean anonymous = false;
	static String userName = "";


	/**
	 * Filled by AuthTask from the first productlist entry. It is used as the item code when a
	 * month billing success is logged.
	 */
	static String productId = "";

	/**
	 * Created with the no-argument constructor, so it runs on the looper of whichever thread first
	 * initializes the class, normally the main thread, where UI work is allowed. The what codes
	 * form a small state machine: 103 fetches all addresses now, 102 retries in 1 s, 104 retries
	 * the boot fetch in 2 s, 100 means addresses are ready, 101 is the 35 s timeout and 105 is
	 * download progress.
	 */
	static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by allAddressRunnable after ParseJson has filled the ConnectPost fields. If the
			// app-center package is installed it is launched; otherwise its installer is
			// downloaded from ConnectPost.clientDownload.
			case 100:
				boolean isExist = Check.checkApplication(mContext,
						"com.istv.appcenter");
				if (isExist) {


					new Thread(new Runnable() {
						public void run() {
							Method method;
							try {
								method = Build.VERSION.SDK_INT>=14?
										Context.class.getMethod(
									"getDisplayId", (Class<?>[]) null):
										Context.class.getMethod("getDisplay");
								method.invoke(mContext);
							} catch (Exception e) {
							}
						}
					}).start();
					Log.i("GameInterface",
							"running"
									+ Check.isRunning(mContext,
											"com.istv.appcenter"));
					// Extras tell the app center it was started by the SDK, whether this is the
					// game's first start, and which game id to show.
					Intent i = new Intent();

					i.setComponent(new ComponentName("com.istv.appcenter",
							"com.istv.appcenter.activity.MainActivity"));
					i.putExtra("sdkStart", true);
					// 是否是第一次启动，false表示不是第一次了.
					i.putExtra("isGameFirstStart", firstStart);
					// 游戏id
					i.putExtra("gameId", gameId);

					// commit writes to disk synchronously, so it runs on its own thread. The
					// intent already carries the old firstStart value, so the order between the
					// write and startActivity does not matter.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Editor editor = prefs.edit();
							editor.putBoolean("isFirstStart", false);
							editor.commit();
						}
					}).start();

					mContext.startActivity(i);

				} else {
					// fileName keeps the leading slash from lastIndexOf. For a URL ending
					// "/hall.apk", downloadPath becomes files/updateCache/hall.apk, while the
					// downloaders get "hall.apk" through the +1 substring.
					final String saveDir = mContext.getFilesDir().getAbsolutePath()
							+ "/updateCache";
					final String url = ConnectPost.clientDownload;
					if (!TextUtils.isEmpty(url)) {
						String fileName = url.substring(
								url.lastIndexOf('/'));
						downloadPath = saveDir + fileName;
						// The scheme picks the downloader: http uses FileDownloaderHttp and https
						// uses FileDownloader. A URL with any other scheme sets downloadPath but
						// starts nothing.
						if (url.startsWith("http://")) {
							new Thread(new Runnable() {
								public void run() {
									try {
										URLConnection conn = new URL(url)
												.openConnection();
										InputStream inputStream = conn
												.getInputStream();
										int fileSize = conn.getContentLength();
										// totalSize is the denominator for the percentage in case
										// 105. Both downloaders post their progress back to
										// messageHandler.
										totalSize = fileSize;
										if (prefs.getBoolean("httpOrhttps", true) != false) {
											prefs.edit()
													.putBoolean("httpOrhttps",
															false).commit();
										}
										fileDownloaderHttp = new FileDownloaderHttp(
												mContext,
												inputStream,
												saveDir,
												fileSize,
												url.substring(
														url.lastIndexOf('/') + 1),
												messageHandler);
										fileDownloaderHttp.download();
									} catch (Exception e) {
									}
								}
							}).start();
						} else if (url.startsWith("https://")) {
							new Thread(new Runnable() {
								public void run() {
									try {
										URLConnection conn = null;
										// The httpOrhttps flag picks which NetworkConnect method
										// is tried first, and an exception switches to the other
										// one. If both throw, conn stays null and the outer catch
										// ends the thread with no callback or message.
										try {
											if (prefs.getBoolean(
													"httpOrhttps", true) == false) {
												conn = NetworkConnect
														.unBindSSLNormalConnection(new URL(
																url));
												prefs.edit()
														.putBoolean(
																"httpOrhttps",
																false).commit();
											} else {
												conn = NetworkConnect
														.openConnection(new URL(
																url));
												prefs.edit()
														.putBoolean(
																"httpOrhttps",
																false).commit();
											}
										} catch (Exception e) {
											try {
												if (prefs.getBoolean(
														"httpOrhttps", true) == false) {
													conn = NetworkConnect
															.openConnection(new URL(
																	url));
													prefs.edit()
															.putBoolean(
																	"httpOrhttps",
																	false)
															.commit();
												} else {
													conn = NetworkConnect
															.unBindSSLNormalConnection(new URL(
																	url));
													prefs.edit()
															.putBoolean(
																	"httpOrhttps",
																	false)
															.commit();
												}
											} catch (Exception e1) {
											}
										}
										InputStream inputStream = conn
												.getInputStream();
										int fileSize = conn.getContentLength();
										totalSize = fileSize;

										fileDownloader = new FileDownloader(
												mContext,
												inputStream,
												saveDir,
												fileSize,
												url.substring(
														url.lastIndexOf('/') + 1),
												messageHandler);
										fileDownloader.download();
									} catch (Exception e) {
									}
								}
							}).start();
						}
					}
				}
				break;
			// Fires when no login broadcast arrived within 35 s of initializeApp. It stops both
			// address retry loops and reports the current GlobalData.appUserId, treating the
			// string "0" as failure.
			case 101:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				mHandler.removeCallbacks(bootAddressRunnable);
				mHandler.removeCallbacks(allAddressRunnable);
				if ("0".equals(GlobalData.appUserId)) {
					appUidCallback.onResult(1, "0");
				} else {
					appUidCallback.onResult(0, GlobalData.appUserId);
				}

				break;
			// Sent when allAddressRunnable gets no usable response. Removing first keeps at most
			// one retry queued, even when several failures arrive close together.
			case 102:
				mHandler.removeCallbacks(allAddressRunnable);
				mHandler.postDelayed(allAddressRunnable, 1000);
				break;
			// Sent by InitTask and after a successful boot fetch. Together with the boot post in
			// initializeApp, this means the address fetch starts from both paths.
			case 103:
				mHandler.post(allAddressRunnable);
				break;
			// Boot address retry loop: this runs every 2 s until bootAddressRunnable succeeds or
			// case 101 removes it.
			case 104:
				mHandler.removeCallbacks(bootAddressRunnable);
				mHandler.postDelayed(bootAddressRunnable, 2000);
				break;
			// size is the byte count reported by the downloader. The first positive value cancels
			// the pending 101 timeout so the dialog is not closed mid-download.
			case 105:
				Bundle b = msg.getData();
				int progress = b.getInt("size");
				if (progress > 0 && messageHandler.hasMessages(101)) {
					messageHandler.removeMessages(101);
				}
				progressBar.setProgress(progress);
				// The product is taken in long so large files do not overflow int. For example,
				// size 500,000 with totalSize 2,000,000 gives 500000*100L/2000000 = 25, shown as
				// 25%.
				long current = progress * 100L / totalSize;
				progressText
						.setText(downloadProgressPrefix + current + "%" + downloadProgressSuffix);
				if (progress == progressBar.getMax()) {
					// The MD5 is checked only when the server supplied clientMd5; an empty value
					// skips straight to install. On a mismatch the file is deleted so the next
					// attempt downloads it again.
					if (!TextUtils.isEmpty(ConnectPost.clientMd5)
							&& !ConnectPost.clientMd5.equalsIgnoreCase(MD5
									.md5sum(downloadPath))) {
						Log.i("GameInterface",
								"file md5:" + MD5.md5sum(downloadPath));
						progressText
								.setText("游戏大厅下载安装出错，请返回重试");
						try {
							new File(downloadPath).delete();
						} catch (Exception e) {
						}
					} else {
						progressText
								.setText("游戏大厅已下载完成，请安装后重启游戏");
						// After the installer starts, the dialog is dismissed, the activity
						// finished and the process killed, so the game restarts after install. The
						// cast needs mContext to be an Activity; a ClassCastException is caught
						// and only logged.
						PackageUtils.install(mContext, downloadPath);
						try {
							GameInterface.finishAllDialog();
							((Activity) mContext).finish();
							android.os.Process.killProcess(android.os.Process
									.myPid());
						} catch (Exception e) {
							Log.e("GameInterface",
									"file md5:" + MD5.md5sum(downloadPath));
						}
					}
					// On both outcomes the dialog becomes cancelable, and cancelling it, for
					// example with the back key, also finishes the activity and kills the process.
					loadingDialog.setCancelable(true);
					loadingDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									try {
										GameInterface.finishAllDialog();
										((Activity) mContext).finish();
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
									} catch (Exception e) {
									}
								}
							});
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Maps sequenceId to true while its poll thread should keep querying. The query methods set it
	 * to false on success, and the poll thread removes the entry when retries run out. Wrapped in
	 * a synchronized map because poll threads and the main thread touch it concurrently.
	 */
	static Map<String, Boolean> queryingOrders = Collections.synchronizedMap(new HashMap<String, Boolean>());
	
	
	static Map<String, Boolean> activeOrders = Collections.synchronizedMap(new HashMap<String, Boolean>());
	
	/**
	 * Runs on mHandler's thread. Success moves on to fetching all addresses (103); failure
	 * schedules another attempt in 2 s (104).
	 */
	static Runnable bootAddressRunnable = new Runnable() {
		public void run() {
			if (ConnectPost.getInstance().obtainBootAddress()) {
				// 获取成功，请求全部地址
				GameInterface.messageHandler.sendEmptyMessage(103);
			} else {
				// 获取失败，2s后重试
				GameInterface.messageHandler.sendEmptyMessage(104);
			}
		}
	};
	/**
	 * An https getAllHttp uses postAllAddress; any other value uses a plain GET. When getAllHttp
	 * is still empty, a boot fetch is scheduled in 2 s and responseData stays null, so the 102
	 * retry below is also sent and both loops run until the addresses arrive.
	 */
	static Runnable allAddressRunnable = new Runnable() {
		public void run() {
			String responseData = null;
			if (!TextUtils.isEmpty(ConnectPost.getAllHttp)) {
				if (ConnectPost.getAllHttp.startsWith("https:")) {
					responseData = ConnectPost.getInstance().postAllAddress(
							"DSDK");
				} else {
					responseData = ConnectPost.getInstance().executeGet(
							ConnectPost.getAllHttp);
				}
			} else {
				GameInterface.mHandler
						.postDelayed(GameInterface.bootAddressRunnable, 2000);
			}
			if (TextUtils.isEmpty(responseData)
					|| "ERROR".equals(responseData)
					|| "UNCONNECT".equals(responseData)) {
				GameInterface.messageHandler.sendEmptyMessage(102);
				Log.i("GameInterface", "getAllThread error");
				return;
			}
			ParseJson.parseAllAddressJSONString(responseData);
			Log.i("GameInterface", "query:" + ConnectPost.resultHttp);
			Log.i("GameInterface", "clientversion:"
					+ ConnectPost.clientVersion);
			Log.i("GameInterface", "clientdownload:"
					+ ConnectPost.clientDownload);
			Log.i("GameInterface", "clientfreq:" + ConnectPost.clientFreq);
			Log.i("GameInterface", "clientMd5:" + ConnectPost.clientMd5);
			GameInterface.messageHandler.sendEmptyMessage(100);
		}
	};

	/**
	 * Registered twice in initializeApp, once with the action filter and once with the package
	 * filter. onReceive runs on the main thread, so callbacks here reach the game on its UI
	 * thread.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i("GameInterface", "action:" + intent.getAction());
			// Login broadcast: copies the user identity from the extras into GlobalData, then
			// reports activation through appUidCallback.
			if (intent.getAction().equals("com.ysten.gamecenter.broadcast")) {
				anonymous = intent.getBooleanExtra("isAnonymous", true);
				Log.i("GameInterface", "isAnonymous:" + anonymous);
				if (!anonymous) {
					userName = intent.getStringExtra("user");
				} else {
					userName = "";
				}
				Log.i("GameInterface", "msg:" + intent.getStringExtra("message"));
				GlobalData.appUserId = intent.getStringExtra("appuserid");
				GlobalData.ystenId = intent.getStringExtra("ystenid");
				GlobalData.sns_userId = intent.getLongExtra("userid", 0);
				GlobalData.device_id = intent.getStringExtra("deviceid");

				// 打点 start情况
				if (!startLogged) {
					// startLogged makes the start point log only once per process, even if the
					// login broadcast repeats.
					SdkLoger.getInstance().logStartPoint(gameId, anonymous,
							userName);
					startLogged = true;
				}

				// Once isActivate is true, later broadcasts report success with whatever appUserId
				// arrived. Before that, an empty id reports failure with "0" and leaves the flag
				// false so the next broadcast is judged again. A non-empty id logs activation and
				// stores true, so the activation point is logged once per install.
				boolean isfirst = prefs.getBoolean("isActivate", false);

				// Cancels the 35 s timeout so the listener does not get a second result from case
				// 101.
				messageHandler.removeMessages(101);

				if (!isfirst) {

					if (TextUtils.isEmpty(GlobalData.appUserId)) {
						appUidCallback.onResult(1, "0");

						Editor editor = prefs.edit();
						editor.putBoolean("isActivate", false);
						editor.commit();
					} else {
						// 打点 第一次激活
						SdkLoger.getInstance().logActivatePoint(gameId);

						appUidCallback.onResult(0, GlobalData.appUserId);

						Editor editor = prefs.edit();
						editor.putBoolean("isActivate", true);
						editor.commit();
					}
				} else {
					appUidCallback.onResult(0, GlobalData.appUserId);
				}
				if (loadingDialog != null) {
					loadingDialog.dismiss();
				}
				// frequencyStarted is set only inside frequencyRunnable's first run. From then on
				// it reschedules itself on messageHandler.
				if (!frequencyStarted) {
					// 频率 轮询
					new Thread(frequencyRunnable).start();
				}
			} else if (intent.getAction().equals(
					"com.ysten.gamecenter.broadcast." + gameId)) {
				// A missing result extra defaults to -1, so it is handled as the failure case
				// below.
				int payResultCode = intent.getIntExtra("result", -1);
				Log.i("GameInterface", "receiver props pay broadcast :"
						+ payResultCode);
				switch (payResultCode) {
				// Pending order: the listener gets code 2 with "extra|sequenceId" at once. The
				// outcome then comes either from the server by polling or from queryData carried
				// in this broadcast.
				case 2:
					String extra = intent.getStringExtra("extra");
					String sequenceId = intent.getStringExtra("sequenceId");
					String queryData = intent.getStringExtra("queryData");
					int times = intent.getIntExtra("times", 30);
					int interval = intent.getIntExtra("interval", 120);
					
					// 手机号，支付成功后通知大厅使用
					String telephoneNum = intent.getStringExtra("telephoneNum");
					payCallback.onResult(2, billingIndex, extra + "|"
							+ sequenceId);

					
					telephoneMap .put(sequenceId, telephoneNum);
					Log.i("GameInterface", "sequenceId:"+sequenceId + "extra: " + extra);
					Log.i("GameInterface", "times:"+times + "interval: " + interval);
					Log.i("GameInterface", "queryData:"+queryData );
					
					// With no queryData the order is polled. The anonymous Runnable has no
					// constructor, so setParameters copies the values into fields and returns
					// itself for the Thread constructor.
					if (TextUtils.isEmpty(queryData)) {
						
						queryingOrders.put(sequenceId, true);
						activeOrders.put(sequenceId, true);
						final String resultUrl = ConnectPost.resultHttp + "?sequenceId="
								+ sequenceId + "&sdk=NEW";
						new Thread(new Runnable() {
							private int times;
							private String sequenceId;
							private int freq;
							private String extra;
							private String resultUrl;
							public Runnable setParameters(int t,String seqid,int f,String e,
									String r) {
								this.times = t;
								this.sequenceId = seqid;
								this.freq = f;
								this.extra = e;
								this.resultUrl = r;
								return this;
							}
							
							public void run() {
								// The loop runs times+1 rounds. With the defaults, times 30 and
								// interval 120, that is up to 31 queries 120 s apart, about an
								// hour. The map is checked before and after each query so a
								// success stops the loop without sleeping again.
								for (int i = 0; i <= times; i++) {
									try {
										//初始执行第一次查询结果
										if (!queryingOrders.get(sequenceId)) {
											Log.i("GameInterface", "Query Thread finished because of billing canceled");
											break;
										}
										queryResult(resultUrl, extra, sequenceId);
										if (!queryingOrders.get(sequenceId)) {
											break;
										}
										int sleepTime = 1000 * freq;
										Thread.sleep(sleepTime);
									} catch (Exception e) {
										continue;
									}
								}// for
								// An entry still true after the loop means no success was seen. It
								// is removed and the listener gets code 3 with a timeout message.
								// Successful orders stay in the map as false.
								if (queryingOrders.get(sequenceId)) {
									queryingOrders.remove(sequenceId);
									payCallback.onResult(3, billingIndex,
											extra + "|" + "网络连接超时，订单号"
													+ sequenceId + "无法查询");
								}
							}
						}.setParameters(times,sequenceId,interval,extra,resultUrl)).start();
					}else{ // queryData 形如 {"result":"ORD-000"}，ORD-000 表示成功
						// Inline result: "ORD-000" or "0" reports success (0) and logs the billing
						// point. Any other non-empty result adds no callback after the earlier 2.
						// An empty result reports 3. If parsing returns null, nothing is reported.
						Map<String, Object> m = ParseJson
								.parseJSONString(queryData, true);
						if (m != null) {
							String result = (String) m.get("result");
							if (!TextUtils.isEmpty(result)) {
								if (result.equals("ORD-000")
										|| result.equals("0")) {
									payCallback.onResult(0, billingIndex,
											extra + "|" + sequenceId);
									// 打点 计费成功统计
									if (anonymous)
										userName ="";
									SdkLoger.getInstance().logBillingPoint(
											gameId, billingIndex, anonymous,
											userName);
								}
								
							}else{//查询结果为空
								payCallback.onResult(3, billingIndex, extra + "|" + "网络连接失败,订单号"
										+ sequenceId + "无法查询");
								
							}
						}
					}
					break;

				// Failure: extra and sequenceId from the broadcast are passed through as
				// "extra|sequenceId".
				case -1:
					payCallback.onResult(-1, billingIndex,
							intent.getStringExtra("extra") + "|"
									+ intent.getStringExtra("sequenceId"));
					break;
				// Order not created: billingIndex is null here, and payExtStr comes from the
				// latest doBilling call.
				case 7:
					payCallback.onResult(7, null, payExtStr + "|" + "订单未生成");
					break;
				default:
					break;
				}
			} else if (intent.getAction().equals(
					"com.ysten.gamecenter.broadcast.month." + gameId)) {
				// Month-billing broadcast: same flow as the item branch above, but with
				// monthPayback and queryMonthResult, and the success text ends with "支付成功".
				int payResultCode = intent.getIntExtra("result", -1);
				Log.i("GameInterface", "receiver month pay broadcast :"
						+ payResultCode);
				switch (payResultCode) {
				case 2:
					String extra = intent.getStringExtra("extra");
					String sequenceId = intent.getStringExtra("sequenceId");
					String queryData = intent.getStringExtra("queryData");
					int times = intent.getIntExtra("times", 30);
					int interval = intent.getIntExtra("interval", 120);
					monthPayback.onResult(2, extra + "|" + sequenceId);

					Log.i("GameInterface", "sequenceId:"+sequenceId + "extra: " + extra);
					Log.i("GameInterface", "times:"+times + "interval: " + interval);
					Log.i("GameInterface", "queryData:"+queryData );
					
					if (TextUtils.isEmpty(queryData)) {
						
						queryingOrders.put(sequenceId, true);
						activeOrders.put(sequenceId, true);
						final String resultUrl = ConnectPost.resultHttp + "?sequenceId="
								+ sequenceId + "&sdk=NEW";
						new Thread(new Runnable() {
							private int times;
							private String sequenceId;
							private int freq;
							private String extra;
							private String resultUrl;
							public Runnable setParameters(int t,String seqid,int f,String e,
									String r) {
								this.times = t;
								this.sequenceId = seqid;
								this.freq = f;
								this.extra = e;
								this.resultUrl = r;
								return this;
							}
							
							public void run() {
								for (int i = 0; i <= times; i++) {
									try {
										//初始执行第一次查询结果
										if (!queryingOrders.get(sequenceId)) {
											Log.i("GameInterface", "Query Thread finished because of billing canceled");
											break;
										}
										queryMonthResult(resultUrl, extra, sequenceId);
										if (!queryingOrders.get(sequenceId)) {
											break;
										}
										int sleepTime = 1000 * freq;
										Thread.sleep(sleepTime);
									} catch (Exception e) {
										continue;
									}
								}// for
								if (queryingOrders.get(sequenceId)) {
									queryingOrders.remove(sequenceId);
									
									monthPayback.onResult(3, extra
											+ "|" + "网络连接超时，订单号"
											+ sequenceId + "无法查询");
								}
							}
						}.setParameters(times,sequenceId,interval,extra,resultUrl)).start();
					}else{ // queryData 形如 {"result":"ORD-000"}，ORD-000 表示成功
						Map<String, Object> m = ParseJson
								.parseJSONString(queryData, true);
						if (m != null) {
							String result = (String) m.get("result");
							if (!TextUtils.isEmpty(result)) {
								if (result.equals("ORD-000")
										|| result.equals("0")) {
									monthPayback.onResult(0, extra + "|"
											+ sequenceId+"支付成功");
									// 打点 计费成功统计
									if (anonymous){
										userName ="";
									
										SdkLoger.getInstance().logBillingPoint(
											gameId, productId, anonymous,
											userName);
									}
								}
							}else{//查询结果为空
								monthPayback.onResult(3,
										extra + "|" + "网络连接失败,订单号"
												+ sequenceId + "无法查询");
								
							}
						}
					}
					

					break;

				case -1:
					monthPayback.onResult(
							-1,
							intent.getStringExtra("extra") + "|"
									+ intent.getStringExtra("sequenceId"));
					break;
				case 7:
					monthPayback.onResult(7, monthExtStr + "|"
							+ "订单未生成");
					break;
				default:
					break;
				}
			} else if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
				// getDataString has the form "package:<name>". When the named client package is
				// installed, the app-center main activity is launched as in case 100, without the
				// sdkStart extra.
				String pkgName = intent.getDataString();
				if ("package:com.ysten.gamecenterclient".equals(pkgName)){
					Intent i = new Intent();
					i.setComponent(new ComponentName("com.istv.appcenter",
						"com.istv.appcenter.activity.MainActivity"));
					i.putExtra("isGameFirstStart", firstStart);
					// 游戏id
					i.putExtra("gameId", gameId);
					new Thread(new Runnable() {
						@Override
						public void run() {
							Editor editor = prefs.edit();
							editor.putBoolean("isFirstStart", false);
							editor.commit();

						}
					}).start();
					mContext.startActivity(i);
				}
			}
		}
	};
	/**
	 * Set by the login broadcast after the first start point is logged.
	 */
	private static boolean startLogged = false;
	/**
	 * 初始化应用的方法，只需要调用一次
	 *
	 * @param context
	 *            游戏的activity，回调需要
	 * @param gameId
	 *            游戏ID
	 * @param gameName
	 *            游戏名
	 * @param provider
	 *            提供商
	 * @param serviceTel
	 *            客服电话
	 * @param listener
	 *            用户激活回调接口，在回调中处理激活成功或者失败的相关任务
	 */
	public static void initializeApp(final Activity context, int gameId,
			String gameName, String provider, String serviceTel,
			IAppUidCallback listener) {
		// mContext, gameId and the callbacks are stored before anything that may read them is
		// started. mHandler must exist before InitTask runs, because the 103 it sends posts to
		// mHandler.
		Log.i("GameInterface", "sdk version:" + "V3.1.3.29");
		GlobalData.mContext = context;
		ConnectPost.getInstance();
		mContext = context;
		GameInterface.gameId = gameId;
		GameInterface.gameName = gameName;
		GameInterface.provider = provider;
		GameInterface.serviceTel = serviceTel;
		appUidCallback = listener;
		HandlerThread handlerThread = new HandlerThread("MyHandlerThread");
		handlerThread.start();
		mHandler = new Handler(handlerThread.getLooper());
		// InitTask sends 103 for an immediate all-address fetch, and the post below starts the
		// boot fetch, so both begin at once.
		new InitTask().start();
		new Thread(new Runnable() {
			public void run() {
				// Reads the asset config off the main thread; its results only fill ConnectPost
				// fields.
				loadProviderConfig();
			}
		}).start();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ysten.gamecenter.broadcast");
		intentFilter.addAction("com.ysten.gamecenter.broadcast." + gameId);
		intentFilter.addAction("com.ysten.gamecenter.broadcast.month." + gameId);
		intentFilter.addAction("com.ysten.gamecenter.broadcast.exit." + gameId);
		// Registered on the application context so the receiver outlives the calling activity.
		// exit's unregisterReceiver removes both registrations of this object.
		mContext.getApplicationContext().registerReceiver(receiver, intentFilter);
		IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, and without a data scheme this filter would not
		// match them.
		packageFilter.addDataScheme("package");
		mContext.getApplicationContext().registerReceiver(receiver, packageFilter);


		// prefs is assigned after registration, but onReceive runs on the main thread, which is
		// still busy in this method. Any broadcast is therefore handled only after prefs is set.
		prefs = mContext.getSharedPreferences("ystenSp",
				Context.MODE_PRIVATE);
		firstStart = prefs.getBoolean("isFirstStart", true);

		mHandler.post(bootAddressRunnable);

		// The style and drawables are looked up by name through ResourcesUtils, so the host app
		// must bundle resources with these names.
		loadingDialog = new Dialog(mContext,
			ResourcesUtils
					.getResourcesId(mContext, "style", "Transparent"));
		loadingLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams paramsRelativeLayout = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		loadingLayout.setBackgroundResource(ResourcesUtils.getResourcesId(
				mContext, "drawable", "ysten_pay_background"));
		loadingLayout.setLayoutParams(paramsRelativeLayout);
		int progressId = ResourcesUtils.getResourcesId(mContext,
				"drawable", "ysten_progress");
		progressBar = new ProgressBar(mContext);
		progressBar.setIndeterminateDrawable(mContext.getResources()
				.getDrawable(progressId));
		RelativeLayout.LayoutParams paramsProgressBar = new RelativeLayout.LayoutParams(
				106, 106);
		// Id 1 is the anchor for the RelativeLayout.BELOW rule that places progressText under the
		// spinner.
		progressBar.setId(1);
		paramsProgressBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		ImageView logo = new ImageView(mContext);

		logo.setImageResource(ResourcesUtils.getResourcesId(mContext, "drawable", "ysten_loading_in"));
		RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		loadingLayout.addView(progressBar, paramsProgressBar);
		loadingLayout.addView(logo,logoParams);

		RelativeLayout.LayoutParams paramsProgressText = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsProgressText.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		paramsProgressText.addRule(RelativeLayout.BELOW, 1);

		progressText = new TextView(mContext);
		loadingLayout.addView(progressText, paramsProgressText);
		loadingDialog.setContentView(loadingLayout);
		loadingDialog.show();
		// The dialog stays non-cancelable until the download finishes; case 101 or the login
		// broadcast dismisses it earlier.
		loadingDialog.setCancelable(false);
		// 35秒无返回则关闭加载框并回调结果
		messageHandler.sendEmptyMessageDelayed(101, 35000);
	}

	/**
	 * 计费接口
	 *
	 * @param context 游戏的activity
	 * @param isLandscare 未使用
	 * @param billingName 商品名称
	 * @param billingIndex 商品代码
	 * @param billingFee 商品价格
	 * @param billingCount 购买数量
	 * @param extStr 扩展信息，回调时原样返回
	 * @param signString 签名串
	 * @param listener 计费界面回调接口，计费返回各相关信息
	 */
	public static void doBilling(Context context, boolean isLandscare,
			String billingName, String billingIndex, String billingFee,
			int billingCount, String extStr, String signString,
			IPayCallback listener) {
		// The fee is checked before any shared state changes, so a bad value leaves the previous
		// listener in place. For example, "abc" makes parseFloat throw, and the listener passed in
		// gets code 6 with "extStr|参数错误".
		try {
			Float.parseFloat(billingFee);
		} catch (Exception e) {
			// 计费参数不正确
			listener.onResult(6, billingIndex, extStr + "|" + "参数错误");
			return;
		}
		// These statics are read later by the receiver when the Payment activity broadcasts the
		// result back under this game's id.
		mContext = context;
		payCallback = listener;
		GameInterface.billingIndex = billingIndex;
		payExtStr = extStr;
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.istv.appcenter",
				"com.istv.appcenter.activity.Payment"));
		intent.setAction("com.ysten.gamecenterclient");
		intent.putExtra("fromBilling", true);
		intent.putExtra("billingName", billingName);
		intent.putExtra("billingIndex", billingIndex);
		intent.putExtra("billingFee", billingFee);
		intent.putExtra("billingCount", billingCount);
		intent.putExtra("extStr", extStr);
		intent.putExtra("signString", signString);
		intent.putExtra("gameName", gameName);
		intent.putExtra("gameId", gameId);
		intent.putExtra("provider", provider);
		intent.putExtra("serviceTel", serviceTel);
		intent.putExtra("signString", signString);
		mContext.startActivity(intent);
	}

	/**
	 * 打点接口
	 *
	 * @param cost 计费值
	 */
	public static void doCost(int cost) {
		// Sends a cost point tagged with the current game id and user identity from the last login
		// broadcast.
		SdkLoger.getInstance().logCostPoint(gameId, anonymous, userName, cost);
	}

	// 查询道具计费结果
	private static void queryResult(String resultUrl, String extra, String sequenceId) {
		// Called from a poll thread once per round. An empty result reports 3 each time, so a
		// listener may see several 3s while one order is still being polled. A non-empty result
		// other than "ORD-000" or "0" reports nothing and polling goes on.
		Map<String, Object> m = ParseJson.parseJSONString(ConnectPost.getInstance().executeGet(resultUrl), true);
		if (m != null) {
			String result = (String) m.get("result");
			Message message = new Message();
			if (TextUtils.isEmpty(result)) {
				payCallback.onResult(3, billingIndex, extra + "|" + "网络连接失败,订单号"
						+ sequenceId + "无法查询");
			} else if (result.equals("ORD-000") || result.equals("0")) {
				payCallback.onResult(0, billingIndex, extra + "|" + sequenceId);
				// For an anonymous user whose phone number arrived with the pending broadcast, the
				// app center is started with isSuccess and that number.
				if (anonymous) {
					userName = "";
					String telephone = telephoneMap.get(sequenceId);
					if (!TextUtils.isEmpty(telephone)) {
						// 通知大厅支付成功
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.istv.appcenter",
								"com.istv.appcenter.activity.MainActivity"));
						intent.putExtra("isSuccess", true);
						intent.putExtra("telephone", telephone);
						mContext.startActivity(intent);
					}
				}
				// 打点 计费成功统计
				SdkLoger.getInstance().logBillingPoint(gameId, billingIndex, anonymous, userName);
				message.what = 100;
				message.obj = sequenceId;
				// Setting false stops the poll loop after this query and stops the timeout
				// callback after the loop.
				queryingOrders.put(sequenceId, false);
			}
		}
	}

	// 查询包月计费结果
	private static void queryMonthResult(String resultUrl, String extra, String sequenceId) {
		// Month version of queryResult. The raw response is logged before parsing, and a success
		// both reports 0 and stops the poll loop.
		String data = ConnectPost.getInstance().executeGet(resultUrl);
		Log.i("GameInterface", "queryMonthRunnable() result:" + data);
		Map<String, Object> m = ParseJson.parseJSONString(data, true);
		if (m != null) {
			String result = (String) m.get("result");
			if (TextUtils.isEmpty(result)) {
				monthPayback.onResult(3, extra + "|" + "网络连接失败,订单号"
						+ sequenceId + "无法查询");
			} else if (result.equals("ORD-000") || result.equals("0")) {
				monthPayback.onResult(0, extra + "|" + sequenceId + "支付成功");
				// 打点 计费成功统计
				if (anonymous) {
					userName = "";
					SdkLoger.getInstance().logBillingPoint(gameId, productId, anonymous, userName);
				}
				queryingOrders.put(sequenceId, false);
			}
		}
	}

	/**
	 * 激活标志查询
	 *
	 * @param billingIndex
	 * @return 始终为true
	 */
	public static boolean getActivateFlag(String billingIndex) {
		return true;
	}

	/**
	 * 游戏退出接口
	 */
	public static void exit() {
		// Order: unregister the receiver, dismiss the dialog, mark active orders false, log exit,
		// stop the heartbeat, quit mHandler's looper. Any exception skips the remaining steps. For
		// example, a second exit makes unregisterReceiver throw IllegalArgumentException, and
		// calling exit before initializeApp throws on the null mContext.
		try {
			mContext.getApplicationContext().unregisterReceiver(receiver);
			finishAllDialog();
			for (Map.Entry<String, Boolean> e: activeOrders.entrySet()) {
		    	String sequenceId = e.getKey();
		    	activeOrders.put(sequenceId, false);
		    }
			// 打点 退出
			SdkLoger.getInstance().logExitPoint(gameId, anonymous, userName);

			isStop = true;
			// Quitting the looper drops queued address runnables, but poll threads already
			// sleeping keep running.
			mHandler.getLooper().quit();
		} catch (Exception e) {

		}
	}

	/**
	 * Set by frequencyRunnable's first run; the login broadcast reads it to decide whether to
	 * start the heartbeat.
	 */
	private static boolean frequencyStarted = false;
	

	/**
	 * 停止心跳
	 */
	public static boolean isStop = false;
	// 每隔一段时间发送心跳包
	static Runnable frequencyRunnable = new Runnable() {
		// The first run is on a plain thread started by the receiver; later runs are posted to
		// messageHandler. Each run logs a heartbeat and reposts itself after clientFreq seconds,
		// e.g. 300 gives 300000 ms, until exit sets isStop.
		public void run() {
			if (!isStop) {
				SdkLoger.getInstance().logFreqPoint(gameId, anonymous, userName);
				messageHandler.postDelayed(frequencyRunnable,
						ConnectPost.clientFreq * 1000);
				frequencyStarted = true;
			}
		}
	};

	/**
	 * dismiss may throw if the dialog's window is already gone, and that exception is ignored.
	 */
	public static void finishAllDialog() {
		if (loadingDialog != null) {
			try {
				loadingDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 读取渠道配置
	 */
	private static void loadProviderConfig() {
		// Reads provider.properties from assets. A missing file or an unparsable serviceId is
		// ignored, and ConnectPost keeps its previous values. serviceId is parsed first, so if it
		// fails phone_number is not set either.
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = GlobalData.mContext.getAssets().open("provider.properties");
			p.load(in);
			ConnectPost.serviceId = Integer.parseInt(p.getProperty("serviceId"));
			ConnectPost.phone_number = p.getProperty("phone_number");
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Only sends message 103, which posts allAddressRunnable to mHandler.
	 */
	private static class InitTask extends Thread {
		public void run() {
			messageHandler.sendEmptyMessage(103);
		}
	}

	/**
	 * 月租鉴权
	 * 
	 * @param context
	 * @param listener
	 *            鉴权结果回调接口 0：鉴权成功 1：网络不可用 2：无返回数据 3：数据解析失败，其余为服务端返回码
	 */
	public static void monthAuth(Context context, IAuthCallback listener) {
		// A null listener, or a missing device_id or authHttp, only logs and never calls back.
		// device_id arrives with the login broadcast, so calls made before it get no result.
		if (listener == null) {
			Log.e("GameInterface", "monthAuth() param is null!");
		} else {
			Log.i("GameInterface", "deviceId:" + GlobalData.device_id
					+ " authHttp:" + ConnectPost.authHttp);
			if (TextUtils.isEmpty(GlobalData.device_id)
					|| TextUtils.isEmpty(ConnectPost.authHttp)) {
				Log.e("GameInterface",
						"monthAuth() device_id or authHttp is empty!");
			} else {
				new AuthTask(gameId, GlobalData.device_id, listener)
						.execute();
			}
		}
	}

	public static void doMonthBilling(Context context, String extStr,
			IMonthPayback payback) {
		// A null context or payback only logs. Otherwise the stored extStr is echoed back as
		// "extStr|订单未生成" if the order is not created.
		if (payback == null || context == null) {
			Log.e("GameInterface", "doMonthBilling() param is null");
		} else {
			monthExtStr = extStr;
			monthPayback = payback;
			Intent intent = new Intent();
			intent.setComponent(new ComponentName("com.istv.appcenter",
					"com.istv.appcenter.activity.Payment"));
			intent.setAction("com.ysten.gamecenterclient");
			intent.putExtra("fromMonthBilling", true);
			intent.putExtra("gameName",gameName);
			intent.putExtra("gameId",gameId);
			intent.putExtra("provider", provider);
			intent.putExtra("serviceTel", serviceTel);
			intent.putExtra("extStr", extStr);
			context.startActivity(intent);
		}
	}

	public static interface IAuthCallback {
		/**
		 * 回调结果说明:
		 * 
		 * @param resultCode
		 * @param message
		 */
		public void onResult(int resultCode, String message);
	}

	public static interface IMonthPayback {
		/***
		 * 
		 * @param resultCode
		 *            (7是订单未生成, 0是支付成功, 2是处理中, 3是网络连接失败，订单无法查询)
		 * @param data
		 */
		public void onResult(int resultCode, String data);
	}

	/**
	 * doInBackground does the network request off the main thread, and onPostExecute calls the
	 * listener on the main thread. Codes 1, 2 and 3 are local: no network, empty response, parse
	 * failure. Any other code comes from the server.
	 */
	private static final class AuthTask extends
			AsyncTask<Void, Void, Void> {
		private int returnCode;
		private String description;
		private int contentId;
		private String deviceId;
		private IAuthCallback callback;

		public AuthTask(int contentId, String deviceId, IAuthCallback callback) {
			this.contentId = contentId;
			this.deviceId = deviceId;
			this.callback = callback;
		}

		protected Void doInBackground(Void... params) {
			if (!NetworkConnect.checkNetworkState(mContext)) {
				returnCode = 1;
				description = MonthAuthResult.codeToStr(returnCode);
			} else {
				// The query has many empty parameters; only contentId (the game id), deviceId and
				// businessType=GAME carry values.
				String url = String.format(
						"%s?token=&member=&ppvId=&ppvType=&pName=&pImgUrl=&pDescription="
								+ "&contentId=%s&sessionId=&deviceId=%s" + "&phone=&spToken=&reserve=&businessType=%s",
						ConnectPost.authHttp, contentId, deviceId, "GAME");
				Log.i("GameInterface", "AuthTask() auth url:" + url);
				String data = ConnectPost.getInstance().getResponse(url);
				Log.i("GameInterface", "AuthTask() result data:" + data);
				if (TextUtils.isEmpty(data)) {
					returnCode = 2;
					description = MonthAuthResult.codeToStr(returnCode);
				} else {
					try {
						// Example:
						// {"returncode":"0","description":"ok","productlist":[{"productId":"p1"}]}
						// gives code 0 and sets productId to "p1". An empty productlist array
						// makes getJSONObject(0) throw, so the code becomes 3 even though
						// returncode was already read.
						JSONObject json = new JSONObject(data);

						returnCode = Integer.parseInt(json
								.getString("returncode"));
						description = json.getString("description");
						if (!json.isNull("productlist")) {
							JSONArray jsonArray = json
									.getJSONArray("productlist");
							JSONObject jsonInfo = jsonArray.getJSONObject(0);
							productId = jsonInfo.getString("productId");
							Log.i("GameInterface", "AuthTask() productId:" + productId);
						}
					} catch (Exception ex) {
						returnCode = 3;
						description = MonthAuthResult.codeToStr(returnCode);
					}
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			callback.onResult(returnCode, description);
			Log.i("GameInterface", "AuthTask() returnCode:" + returnCode);
			// Logs an auth point with the game id and whether the code was 0, after the listener
			// has run.
			SdkLoger.getInstance().logAuthPoint(contentId, returnCode == 0);
			super.onPostExecute(result);
		}
	}
}
