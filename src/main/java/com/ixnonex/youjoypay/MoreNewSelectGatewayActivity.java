/*
 * Offers two buttons built in code and opens the chosen pay screen, then closes itself.
 * titledLayout is package-visible so that the other pay screens here build the same centred,
 * titled column.
 */
package com.ixnonex.youjoypay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 选择支付方式：充值卡支付或银行卡支付。
 */
public class MoreNewSelectGatewayActivity extends Activity implements View.OnClickListener {

	private Button mCardButton;//充值卡支付
	private Button mBankButton;//银行卡支付

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = titledLayout(this, "请选择支付方式");

		mCardButton = new Button(this);
		mCardButton.setText("充值卡支付");
		mCardButton.setOnClickListener(this);
		layout.addView(mCardButton);

		mBankButton = new Button(this);
		mBankButton.setText("银行卡支付");
		mBankButton.setOnClickListener(this);
		layout.addView(mBankButton);

		setContentView(layout);
		// Focus starts on the card button, so the first choice is selected without touch.
		mCardButton.requestFocus();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// Any view other than the card button opens bank-card pay. Only these two buttons use this
		// listener.
		if (v == mCardButton) {
			intent.setClass(this, CardPayMentNewActivity.class);
		} else {
			intent.setClass(this, YeePayDespoitActivity.class);
		}
		startActivity(intent);
		// finish right after startActivity removes this chooser from the back stack, so back does
		// not return to it.
		finish();
	}

	/** A centred column headed by a title: the plain form of the payment choice screens. */
	static LinearLayout titledLayout(Context context, String title) {
		// Returned without being set as content: the caller adds its widgets below the title and
		// then calls setContentView.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);

		TextView text = new TextView(context);
		text.setTextSize(24);
		text.setText(title);
		layout.addView(text);
		return layout;
	}
}
