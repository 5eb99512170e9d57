/*
 * A waiting screen whose logic is the static statActivity. It is set on create and cleared on
 * destroy, so other screens can test whether a wait is open. The type extra only chooses the
 * label.
 */
package com.ixnonex.youjoypay;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 等待支付结果的界面。打开期间 statActivity 指向它，支付界面的轮训以此判断是否继续；
 * 按返回键关闭即停止等待。extra "type"：card 充值卡，yeepay 银行卡。
 */
public class HandleResultActivity extends Activity {

	public static HandleResultActivity statActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statActivity = this;

		String type = getIntent().getStringExtra("type");
		// Any type other than yeepay, a missing one included, shows the card wording.
		String payName = "yeepay".equals(type) ? "银行卡" : "充值卡";

		TextView textView = new TextView(this);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(24);
		textView.setText(payName + "支付处理中，请稍候…");
		setContentView(textView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The field is cleared only if it still holds this instance. A newer waiting screen
		// created before this one's onDestroy therefore stays registered.
		if (statActivity == this) {
			statActivity = null;
		}
	}
}
