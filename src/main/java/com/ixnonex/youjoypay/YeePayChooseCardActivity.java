/*
 * Lists the saved debit card, when the preferences hold one, and a new-card button. Either choice
 * opens YeePayDespoitActivity with savedCard saying which was chosen, then closes this screen. The
 * saved card shows its stored bank name and last four digits.
 */
package com.ixnonex.youjoypay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gs.GSPreferenceTool;

/**
 * 选择银行卡：上次支付成功后保存的储蓄卡（YeePayDespoitActivity.onResult 保存，extra "savedCard" 让支付界面填入），
 * 或使用新卡。
 */
public class YeePayChooseCardActivity extends Activity implements View.OnClickListener {

	private Button mSavedButton;//已保存的卡
	private Button mNewButton;//使用新卡

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = MoreNewSelectGatewayActivity.titledLayout(this, "请选择银行卡");

		String cardNum = GSPreferenceTool.getString(this, "bankname_cxk_num");
		if (!cardNum.equals("")) {
			// Example: 6222021234567890 is shown as 尾号7890, while a number of four characters or
			// fewer is shown whole.
			String tail = cardNum.length() > 4 ? cardNum.substring(cardNum.length() - 4) : cardNum;
			mSavedButton = new Button(this);
			mSavedButton.setText(GSPreferenceTool.getString(this, "bankname_cxk") + " 尾号" + tail);
			mSavedButton.setOnClickListener(this);
			layout.addView(mSavedButton);
		}

		mNewButton = new Button(this);
		mNewButton.setText("使用新卡");
		mNewButton.setOnClickListener(this);
		layout.addView(mNewButton);

		setContentView(layout);
		(mSavedButton != null ? mSavedButton : mNewButton).requestFocus();
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(this, YeePayDespoitActivity.class);
		// mSavedButton stays null when no card is saved. The comparison is then false for the
		// new-card button, so savedCard is false.
		intent.putExtra("savedCard", v == mSavedButton);
		startActivity(intent);
		finish();
	}
}
