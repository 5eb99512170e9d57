/*
 * Shows a QR code for the WX_Login flow. onInit requests a URL and a wxqrcode_id from
 * thirdParty/wxmp/qrcode. showErCode then either downloads the image from that URL or draws it
 * locally with ZXing, and hands the id to RequestResultTool.handleResultWx, passing this activity
 * as the result callback whose onResult finishes it. A main-thread handler shows and hides the
 * progress bar and posts toasts. mAlive is true from onCreate until onStop, onDestroy or back, and
 * it gates the request callbacks.
 */
package com.ixnonex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.WriterException;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.RequestHelper;
import com.gs.RequestResultInterface;
import com.gs.RequestResultTool;
import com.lorlano.account.ImgTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.GSYJActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatLoginActivity extends GSYJActivity implements
		RequestResultInterface {

	private ProgressBar pb;
	private boolean mAlive;
	private ImageView iv_imaegView, rl_back;
	@SuppressLint("SetJavaScriptEnabled")
	private Intent intent;
	/**
	 * path and name come from the intent and are passed unchanged to handleResultWx.
	 */
	private String path;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.account_chatlogin);
		IxnoNexCommon.getInstance().addActivity(this);
		iv_imaegView = (ImageView) this.findViewById(R.id.iv_imaegView);
		rl_back = (ImageView) this.findViewById(R.id.rl_back);
		rl_back.setImageBitmap(ImgTool.getBitmap(this,
				R.drawable.blank_weixinlogin));
		mAlive = true;
		pb = (ProgressBar) findViewById(R.id.pb);
		intent = this.getIntent();
		path = intent.getStringExtra("path");
		name = intent.getStringExtra("name");
		Log.i("传过来的path:" + path, "传过来的name:" + name);

	}

	@Override
	public void onInit() {
		super.onInit();
		WX_Login();
	}

	/**
	 * Message codes: 0 shows the progress bar, 1 hides it if visible, and 2 toasts msg.obj.
	 * Created on the main thread, so posts from request callbacks change views safely there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case 0:
				pb.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (pb != null && pb.getVisibility() == View.VISIBLE) {
					pb.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				if (msg.obj != null) {
					Toast.makeText(ChatLoginActivity.this, "" + msg.obj,
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		};
	};

	/**
	 * 展示二维码
	 * **/
	public void showErCode(final String url, final String wxqrcode_id,
			final boolean useZxing) {

		// Loads the bitmap off the main thread. onPostExecute runs on the main thread: it shows
		// the code and starts result handling only when a bitmap exists, and otherwise toasts a
		// timeout. The progress bar is hidden in both cases.
		AsyncTask<String, Void, Bitmap> getPicAT = new AsyncTask<String, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(String... params) {
				return getBitmap(params[0], useZxing);
			};

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				iv_imaegView.setVisibility(View.VISIBLE);
				if (result != null) {
					iv_imaegView.setImageBitmap(ImgTool.getBitmap(result));
					RequestResultTool.handleResultWx(wxqrcode_id,
							ChatLoginActivity.this, ChatLoginActivity.this,
							path, name, 0);
				} else {
					Message mess = Message.obtain();
					mess.obj = "联网请求超时请重试";
					mess.what = 2;
					handler.sendMessage(mess);
				}
				handler.sendEmptyMessage(1);

			};
		};
		getPicAT.execute(url);
	}

	/**
	 * Encodes url as UTF-8 into a 480x480 matrix. Set cells become opaque black and all others
	 * opaque white, with pixel (x, y) stored at y*480+x, so (2, 1) lands at 482. A null or empty
	 * url returns null.
	 */
	public Bitmap createQRImage(String url) {
		final int QR_WIDTH = 480;
		final int QR_HEIGHT = 480;
		if (url == null || "".equals(url) || url.length() < 1) {
			return null;
		}
		Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		BitMatrix bitMatrix = null;
		try {
			bitMatrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE,
					QR_WIDTH, QR_HEIGHT, hints);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
		for (int y = 0; y < QR_HEIGHT; y++) {
			for (int x = 0; x < QR_WIDTH; x++) {
				if (bitMatrix.get(x, y)) {
					pixels[y * QR_WIDTH + x] = 0xff000000;
				} else {
					pixels[y * QR_WIDTH + x] = 0xffffffff;
				}
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT,
				Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);

		return bitmap;
	}

	/**
	 * With useZxing the string is QR text drawn locally. Otherwise it is an image URL downloaded
	 * through RequestHelper and decoded, which gives null when the stream is null or cannot be
	 * decoded.
	 */
	public Bitmap getBitmap(String path, boolean useZxing) {
		Bitmap mBitmap = null;
		if (useZxing) {
			mBitmap = createQRImage(path);
		} else {
			InputStream in = RequestHelper.getURL(path);
			if (in != null) {
				mBitmap = BitmapFactory.decodeStream(in);
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return mBitmap;
	}

	public void WX_Login() {
		GSRequestTool.startRequest(new GSRequestInterface() {
			@Override
			public String onRequestStart() {
				Log.i("runnable返回值", getActivityRunnable() + "");
				// Shows the progress bar as the request starts. The app channel is the only query
				// parameter.
				handler.sendEmptyMessage(0);
				Map<String, String> urlMap = new HashMap<String, String>();
				urlMap.put("channel", IxnoNexCommon.getInstance()
						.getAppChannel() + "");
				return NetWorkUrlTool.initUrl(ChatLoginActivity.this,
						"thirdParty/wxmp/qrcode?", urlMap);
			}

			@Override
			public void onRequestFinish(Object obj) {
				try {
					String url = ((JSONObject) obj).getString("url");
					String wxqrcode_id = ((JSONObject) obj)
							.getString("wxqrcode_id");
					// True whenever the key is present, whatever its value.
					boolean useZxing = ((JSONObject) obj).has("useZxing");
					showErCode(url, wxqrcode_id, useZxing);
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing url or wxqrcode_id goes the same way as a request failure.
					onRequestFailed(e.getMessage());
				}
			}

			@Override
			public void onRequestFailed(final String msg) {
				Message mess = Message.obtain();
				mess.obj = msg;
				mess.what = 2;
				// The handler processes messages in order, so the progress bar hides before the
				// toast. The activity is then finished and the login lock reset.
				handler.sendEmptyMessage(1);
				handler.sendMessage(mess);
				ChatLoginActivity.this.finish();
				IxnoNexCommon.getInstance().setLockLogin(0);

			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IxnoNexCommon.getInstance().setLockLogin(0);
		mAlive = false;

	}

	/**
	 * Only onCreate sets mAlive back to true, so it stays false after a stop even if the activity
	 * resumes.
	 */
	protected void onStop() {

		mAlive = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		this.finish();
		mAlive = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK hides progress, resets the login lock and reports a cancel through Wx_LoginSuccess
		// with 0, -1 and "cancel" before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.sendEmptyMessage(1);
			IxnoNexCommon.getInstance().setLockLogin(0);
			IxnoNexCommon.getInstance().Wx_LoginSuccess(0, -1,
					"cancel", "cancel");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResult() {
		this.finish();
	}

	@Override
	public void onFailed() {

	}

	@Override
	public boolean getActivityRunnable() {
		return mAlive;
	}
}
