/*
 * Bridges a payment request to DangBeiPayActivity. On creation it fills an intent with product
 * data from IxnoNexCommon and the order from DangBeiManager, then waits for the reply. Success
 * passes the same order to DangBeiManager.getResult, failures show a toast, and each handled case
 * closes the activity.
 */
package com.ixnonex.dangbei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.ixnonex.tvpay.IxnoNexCommon;

public class NullActivity extends Activity {
	/**
	 * Request code for the pay screen; it must equal the 0 passed to startActivityForResult, or
	 * onActivityResult ignores the reply.
	 */
	private static final int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IxnoNexCommon youjoyinstance=IxnoNexCommon.getInstance();
		Intent intent = new Intent();
		intent.setClass(NullActivity.this,
				DangBeiPayActivity.class);

		intent.putExtra("PID", youjoyinstance.getThirdProductId(youjoyinstance.getProductName()));// productId
		intent.putExtra("Pname", youjoyinstance.getTypeProductName(youjoyinstance.getProductName()));// 商品名称
		// Concatenating an empty string makes the price extra a String rather than a number.
		intent.putExtra("Pprice", youjoyinstance.getProductPrice(youjoyinstance.getProductName())+"");// 商品价格
		intent.putExtra("Pdesc", youjoyinstance.getTypeProductName(youjoyinstance.getProductName()));// 描述
		intent.putExtra("Pchannel", "1008");// 渠道类型
		intent.putExtra("order", DangBeiManager.getinstance().getOrder());// 订单号
		intent.putExtra("extra", "");// 自己设定
		Log.i("输出",youjoyinstance.getProductPrice(youjoyinstance.getProductName())+"");
		startActivityForResult(intent, 0);
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == flag && resultCode == Activity.RESULT_OK) {
			Bundle bd = data.getExtras();
			int type = bd.getInt("back");
			bd.getString("Out_trade_no");
			// Any "back" value other than 1, 2 or 3, including the 0 that getInt returns when the
			// key is absent, leaves this activity open.
			switch (type) {
			case 1:// 支付成功
				DangBeiManager.getinstance().getResult(DangBeiManager.getinstance().getOrder());
				this.finish();
				break;
			case 2:
				Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
				this.finish();
				break;
			case 3:
				Toast.makeText(this, "订单信息获取失败(PID为空或不正确)",
						Toast.LENGTH_SHORT).show();
				this.finish();
				break;
			}

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	

}
