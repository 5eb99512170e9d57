/*
 * Polls a server about a WeChat QR-code login or an order's payment state, re-sending the request
 * from a delayed Handler message until the server reports a final state or 180 attempts have run.
 * Each poll builds its URL in onRequestStart, reads the JSON reply in onRequestFinish and checks
 * getActivityRunnable before scheduling the next round, so a caller that stops reporting runnable
 * ends the loop. Attempt counts live in the static fields numberLogin and numberPay, shared by all
 * polls of each kind. The caller passes the count so far as the type argument, and each reply
 * reloads the counter from it. After a login succeeds, the avatar is downloaded on a background
 * thread into the caller's directory.
 */
package com.gs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestResultTool {
	/**
	 * Used by the static handle's toasts; it is set only in handleResultWx's onRequestStart, so it
	 * stays null until a login poll has begun.
	 */
	static Context context;


	/**
	 * Maps message codes to toasts: 1 shows the text in msg.obj, while 2 and 3 show fixed texts.
	 * The no-arg Handler constructor binds it to the looper of the thread that first loads this
	 * class.
	 */
	static Handler handle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					Toast.makeText(context, "" + msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(context, "网络异常下载失败", Toast.LENGTH_SHORT).show();
					break;
				case 3:
					Toast.makeText(context, "微信绑定成功", Toast.LENGTH_SHORT).show();
					break;

			}

		}

		;
	};

	/**
	 * Attempt counters, set back to 0 on every terminal outcome and on request failure.
	 */
	static int numberLogin = 0;
	static int numberPay = 0;

	/**
	 * Pass type as 0 for a fresh poll. Trace: type 0 gives numberLogin 1; with id 0 it re-polls
	 * after 1000 ms with type 1. Once numberLogin reaches 180 the activity is finished, giving
	 * about 180 seconds of polling plus request time.
	 */
	public static void handleResultWx(final String wxqrcode_id, final RequestResultInterface mInterface, final Activity activity, final String path, final String name, final int type) {

		GSRequestTool.startRequest(new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("wxqrcode_id", wxqrcode_id);
				context = activity.getApplicationContext();
				return NetWorkUrlTool.initUrl(activity, "thirdParty/wxmp/query?", map);
			}

			@Override
			public void onRequestFinish(Object object) {
				JSONObject result = (JSONObject) object;
				// The counter is reloaded from the argument rather than trusted across calls,
				// because the delayed re-entry passes numberLogin back in as type.
				numberLogin = type;
				try {
					if (result != null) {

						int id = result.getInt("id");

						numberLogin = numberLogin + 1;
						LogUtils.i("==============", "微信登录轮训的次数==============" + numberLogin);

						// An id of 0 means still pending and -5 means the attempt ended. Any other
						// id is treated as a login and is passed on to Wx_LoginSuccess.
						if (id == 0) {

							if (numberLogin < 180) {
								// A new Handler is made per attempt. Its message re-enters
								// handleResultWx with the updated count and checks runnable again
								// when it fires, since the activity may have closed during the
								// delay.
								Handler handler = new Handler() {

									public void handleMessage(android.os.Message msg) {

										if (getActivityRunnable()) {
											handleResultWx(wxqrcode_id, mInterface, activity, path, name, numberLogin);
										}

									}

								};

								if (getActivityRunnable()) {
									handler.sendEmptyMessageDelayed(0, 1000);
								}

							} else {
								numberLogin = 0;
								activity.finish();
							}
						} else if (id == -5) {
							numberLogin = 0;

							activity.finish();
							// If message is absent, getString throws after finish() has already
							// run, so only the toast is skipped.
							String message = result.getString("message");
							if (!TextUtils.isEmpty(message)) {

								Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
							}

						} else {
							numberLogin = 0;

							// Each getX throws JSONException when its key is missing, and the
							// catch below then skips every later step, including the preference
							// writes and onResult.
							int gold = result.getInt("gold");
							int type = result.getInt("type");
							String extra_name = result.getString("extra_name");
							String unionid = result.getString("unionid");
							final String avatar_url = result.getString("avatar_url");

							GSPreferenceTool.putString(activity, "unionid", unionid);
							GSPreferenceTool.putString(activity, "typelogin", "wx");
							GSPreferenceTool.putString(activity, "extra_name", extra_name);
							GSPreferenceTool.putString(activity, "avatar_url", avatar_url);

							mInterface.onResult();
							IxnoNexCommon.getInstance().setLockLogin(0);
							IxnoNexCommon.getInstance().setmPhoneNum("微信登录");

							IxnoNexCommon.getInstance().Wx_LoginSuccess(gold, type, id + "", extra_name);

							// The bind toast is posted only when the "bindorlogin" preference
							// equals "bind".
							if (GSPreferenceTool.getString(IxnoNexCommon.getInstance().getCurrentActivity(), "bindorlogin", "").equals("bind")) {
								handle.sendEmptyMessage(3);
							}

							// 在后台线程下载头像
							new Thread() {
								public void run() {
									// The avatar ends up at path/name; see getHeaderImage.
									getHeaderImage(path, avatar_url, name);
								}

								;
							}.start();

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRequestFailed(String errorMsg) {
				// A request failure still calls onResult, after queuing the error text as a code-1
				// toast through handle.
				numberLogin = 0;
				Message mess = Message.obtain();
				mess.what = 1;
				mess.obj = errorMsg;
				handle.sendMessage(mess);
				mInterface.onResult();

			}

			@Override
			public boolean getActivityRunnable() {
				// A null interface reads as not runnable and resets the counter, which stops the
				// polling loop.
				boolean result = false;
				if (mInterface != null) {
					result = mInterface.getActivityRunnable();
				} else {
					numberLogin = 0;
				}

				return result;
			}

		});

	}

	/**
	 * Uses the same counting scheme as handleResultWx, but on numberPay with a 2-second gap, so
	 * the 180-attempt cap allows about six minutes before the activity is finished.
	 */
	public static void handleResult(final String mOrderId, final RequestResultInterface mInterface, final Activity activity, final int type) {
		GSRequestTool.startRequest(new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("order_no", mOrderId);
				return NetWorkUrlTool.initUrl(activity, "order/check?", map);
			}

			@Override
			public void onRequestFinish(Object object) {
				JSONObject result = (JSONObject) object;
				Log.i("轮训结果", result.toString() + "");

				numberPay = type;

				try {
					String msg = "";

					// A status of 0 means pending, 1 paid and 2 failed; any other value is
					// reported as unknown.
					int status = result.getInt("status");

					numberPay = numberPay + 1;
					LogUtils.i("==============", "支付轮训的次数==============" + numberPay);
					if (status == 0) {

						if (numberPay < 180) {
							Handler handler = new Handler() {

								public void handleMessage(android.os.Message msg) {
									super.handleMessage(msg);
									if (getActivityRunnable()) {
										handleResult(mOrderId, mInterface, activity, numberPay);
									}

								}

								;
							};

							if (getActivityRunnable()) {
								handler.sendEmptyMessageDelayed(0, 2 * 1000);
							}

						} else {
							numberPay = 0;
							activity.finish();
						}
					} else if (status == 1) {
						numberPay = 0;
						msg = "订单支付成功";
						IxnoNexCommon common = IxnoNexCommon.getInstance();
						String ixnonexProductId = common.getTypeProductName(common.getProductName());
						int nowProductPrice = common.getNowProductPrice();
						IxnoNexCommon.getInstance().YJPaySucc(ixnonexProductId, nowProductPrice + "");

						// gold is read after YJPaySucc. If it is missing, the JSONException skips
						// onResult, finishPay and finish().
						int gold = result.getInt("gold");
						IxnoNexCommon.getInstance().setmGold(gold);
						mInterface.onResult();

						IxnoNexCommon.getInstance().finishPay();
						activity.finish();

					} else if (status == 2) {
						numberPay = 0;
						msg = "订单支付失败";
						mInterface.onFailed();
						IxnoNexCommon.getInstance().finishPay();
					} else {
						numberPay = 0;
						msg = "订单状态未知";
						mInterface.onFailed();
						IxnoNexCommon.getInstance().finishPay();
					}

					// Outcome toasts are shown only when the current product counts as gold.
					if (!msg.equals("")) {
						if (IxnoNexCommon.getInstance().getProductIsGold(IxnoNexCommon.getInstance().getProductName())) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRequestFailed(String errorMsg) {
				// Unlike the login poll, this path neither calls mInterface nor finishPay.
				numberPay = 0;
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();

			}

			@Override
			public boolean getActivityRunnable() {
				boolean result = false;
				if (mInterface != null) {
					result = mInterface.getActivityRunnable();
				} else {
					numberPay = 0;
				}

				return result;

			}

		});

	}


	//第三方支付的回调
	public static void handleResultWithChanle(final String mOrderId, final GSResultWithChanle mInterface, final Activity activity, final int type) {

		// Polls the same order endpoint as handleResult, and a third-party order number is handed
		// to the caller on success. It shares numberPay with handleResult, so two payment polls
		// running at once overwrite each other's count.
		GSRequestTool.startRequest(new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("order_no", mOrderId);
				return NetWorkUrlTool.initUrl(activity, "order/check?", map);
			}

			@Override
			public void onRequestFinish(Object object) {
				JSONObject result = (JSONObject) object;

				numberPay = type;

				try {
					String msg = "";

					int status = result.getInt("status");
					numberPay = numberPay + 1;

					if (status == 0) {
						if (numberPay < 180) {
							Handler handler = new Handler() {

								public void handleMessage(android.os.Message msg) {
									super.handleMessage(msg);
									if (getActivityRunnable()) {
										handleResultWithChanle(mOrderId, mInterface, activity, numberPay);
									}
								}
							};
							if (getActivityRunnable()) {
								handler.sendEmptyMessageDelayed(0, 2 * 1000);
							}
						} else {
							numberPay = 0;
							activity.finish();
						}
					} else if (status == 1) {
						numberPay = 0;

						msg = "订单支付成功";
						// onResult is called only when the reply has third_order_no. Unlike
						// handleResult, the activity is not finished on success here.
						if (result.has("third_order_no")) {
							String third_order_no = result.getString("third_order_no");
							mInterface.onResult(third_order_no);
						}

						IxnoNexCommon common = IxnoNexCommon.getInstance();
						String ixnonexProductId = common.getTypeProductName(common.getProductName());
						int nowProductPrice = common.getNowProductPrice();
						IxnoNexCommon.getInstance().YJPaySucc(ixnonexProductId, nowProductPrice + "");

						IxnoNexCommon.getInstance().finishPay();
					} else if (status == 2) {
						numberPay = 0;
						msg = "订单支付失败";
						mInterface.onFailed();
						IxnoNexCommon.getInstance().finishPay();
					} else {
						numberPay = 0;
						msg = "订单状态未知";
						mInterface.onFailed();
						IxnoNexCommon.getInstance().finishPay();
					}

					if (!msg.equals("")) {
						if (IxnoNexCommon.getInstance().getProductIsGold(IxnoNexCommon.getInstance().getProductName())) {
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRequestFailed(String errorMsg) {
				numberPay = 0;
				Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				boolean result = false;
				if (mInterface != null) {
					result = mInterface.getActivityRunnable();
				} else {
					numberPay = 0;
				}

				return result;

			}

		});

	}

	//获取头像的图片
	public static void getHeaderImage(String path, String murl, String name) {
		// The download is written to a temporary "s"-prefixed file and renamed afterwards, so the
		// final name appears only after the copy has completed.
		try {

			// A null stream returns before any directory or file is touched.
			InputStream io = RequestHelper.getURL(murl);
			if (io == null) {
				return;
			}
			File file = new File(path);
			// Runs chmod 700 on the directory path and waits for the process to exit, closing its
			// streams so they are not left open.
			String[] arg = { "chmod", "700", path };
			Runtime runtime = Runtime.getRuntime();
			Process chmod = runtime.exec(arg);
			chmod.waitFor();
			chmod.getInputStream().close();
			chmod.getOutputStream().close();
			chmod.getErrorStream().close();

			if (!file.exists()) {
				file.mkdirs();
			}

			if (!file.exists()) {
				file.mkdirs();
			}
			File desFile = new File(file + "/" + "s" + name);
			if (!desFile.exists()) {
				desFile.createNewFile();
			}

			if (!desFile.exists()) {
				desFile.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(desFile);
			try {
				int length = -1;
				// The stream is copied in 256-byte chunks until read returns -1.
				byte[] buf = new byte[256];
				while ((length = io.read(buf)) != -1) {
					fos.write(buf, 0, length);
				}
				fos.flush();
			} finally {
				// Both streams are closed even if a read or write throws.
				fos.close();
				io.close();
			}
			if (desFile != null) {
				try {
					// renameTo reports failure by returning false, and that result is not checked,
					// so the temporary file can remain under its "s" name.
					desFile.renameTo(new File(path + "/" + name));
				} catch (Exception e) {
				}
			}
			LogUtils.i("头像的路径==>", desFile.getPath() + "");

		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}

	}

}
