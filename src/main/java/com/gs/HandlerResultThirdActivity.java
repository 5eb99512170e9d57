/*
 * Screen that polls the server for the outcome of the order number passed in the intent extra
 * order_no. On a result it closes and tells IxnoNexCommon the payment has finished, and on failure
 * it just closes. With no order number it shows a toast and closes at once. mIsAlive is true from
 * onCreate until onDestroy and is reported to RequestResultTool as getActivityRunnable.
 */
package com.gs;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.youjoylib.R;

public class HandlerResultThirdActivity extends GSActivity {

	private boolean mIsAlive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_allpay_third_result);
		// Set before polling starts, so the first runnable check already sees the screen as alive.
		mIsAlive = true;
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("order_no")) {
			String order_no = bundle.getString("order_no");
			Log.i("开启轮训", "2-1" );
			RequestResultTool.handleResult(order_no, new RequestResultInterface(){

				@Override
				public void onResult() {
					finish();
			        IxnoNexCommon.getInstance().finishPay();
				}

				@Override
				public void onFailed() {
					finish();
				}

				@Override
				public boolean getActivityRunnable() {
					return mIsAlive;
				}
			
				
			},this,0);
		}else{
			Toast.makeText(this, "读取订单号错误，请稍后重新查询", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared in onDestroy, so any poll reply arriving afterward finds the screen not
		// runnable.
		mIsAlive = false;
	}
	
	
}
