/*
 * Submits the SMS code with the order number. On success it opens HandleResultActivity and starts
 * RequestResultTool polling, with this screen as the result listener. Two guards stop callbacks:
 * mAlive for the submit, and mAlive plus an open waiting screen for the polling. Closing either
 * screen therefore stops the work. onResult and onFailed both close the waiting screen through
 * GSYJActivity.hideWaittingActivity, then this screen.
 */
package com.ixnonex.youjoypay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.RequestResultInterface;
import com.gs.RequestResultTool;
import com.ixnonex.utils.NetWorkUrlTool;

import java.util.HashMap;
import java.util.Map;

/**
 * 银行卡支付的短信确认：输入银行发到预留手机（extra "Phone"）的验证码，
 * 连同易宝订单号（extra "Order"）提交；验证码通过后打开等待界面轮训订单：
 * 已支付以结果码 1 关闭，未支付则关闭等待界面和本界面，留在支付界面再试。
 */
public class YZMActivity extends Activity implements RequestResultInterface {

	private EditText mCodeEditText;//验证码输入框

	/**
	 * True from onCreate until onDestroy; both getActivityRunnable answers read it.
	 */
	private boolean mAlive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = MoreNewSelectGatewayActivity.titledLayout(this, "验证码已发送至 " + getIntent().getStringExtra("Phone"));

		mCodeEditText = new EditText(this);
		mCodeEditText.setHint("请输入短信验证码");
		mCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		layout.addView(mCodeEditText);

		Button sureButton = new Button(this);
		sureButton.setText("确认支付");
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendCode();
			}
		});
		layout.addView(sureButton);

		setContentView(layout);
		mCodeEditText.requestFocus();
		mAlive = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mAlive = false;
	}

	/**
	 * 提交验证码
	 */
	private void sendCode() {
		final String code = mCodeEditText.getText().toString();
		// Only an empty code is refused here; the number input type keeps the entry to digits.
		if (code.equals("")) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Captured as final, so the submit and the polling it starts use the same order.
		final String order = getIntent().getStringExtra("Order");
		GSRequestTool.startRequest(this, new GSRequestInterface() {

			@Override
			public String onRequestStart() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("orderid", order);
				map.put("verifycode", code);
				return NetWorkUrlTool.initUrl(YZMActivity.this, "pay/yeepay/smsConfirm?", map);
			}

			@Override
			public void onRequestFinish(Object obj) {
				// The waiting screen is opened first because getActivityRunnable below answers
				// false while no waiting screen is registered.
				Intent intent = new Intent(YZMActivity.this, HandleResultActivity.class);
				intent.putExtra("type", "yeepay");
				startActivity(intent);
				// The last argument starts the count of waiting answers at 0. The tests pass 179
				// to reach the 180th, at which point polling gives up.
				RequestResultTool.handleResult(order, YZMActivity.this, YZMActivity.this, 0);
			}

			@Override
			public void onRequestFailed(String msg) {
				Toast.makeText(YZMActivity.this, msg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean getActivityRunnable() {
				return mAlive;
			}
		});
	}

	@Override
	public void onResult() {
		GSYJActivity.hideWaittingActivity();
		// Result code 1 marks a paid order for a caller that started this screen for a result.
		setResult(1);
		finish();
	}

	@Override
	public void onFailed() {
		GSYJActivity.hideWaittingActivity();
		// No result is set here, so a caller waiting for one gets the default canceled result and
		// stays on its pay screen.
		finish();
	}

	@Override
	public boolean getActivityRunnable() {
		// False once the waiting screen is closed, for example with the back key. This is how
		// leaving it stops the polling.
		return mAlive && HandleResultActivity.statActivity != null;
	}
}
