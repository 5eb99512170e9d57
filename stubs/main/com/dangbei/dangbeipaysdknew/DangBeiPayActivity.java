// Stand-in for the Dangbei payment SDK's pay screen: billing answers unpaid. It prints
// `dangbei pay: <Pname> <Pprice> order <order> -> unpaid` and finishes with RESULT_OK and "back" = 2.
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		String order = request.getStringExtra("order");
		System.out.println("dangbei pay: " + request.getStringExtra("Pname") + " "
				+ request.getStringExtra("Pprice") + " order " + order + " -> unpaid");
		Intent result = new Intent();
		result.putExtra("back", 2); // 1 paid, 2 unpaid, 3 bad order information
		result.putExtra("Out_trade_no", order);
		setResult(RESULT_OK, result);
		finish();
	}
}
