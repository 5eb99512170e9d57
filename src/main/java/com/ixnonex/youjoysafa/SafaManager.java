/*
 * Payment manager plugged into IxnoNexCommon through IxnoNex.init. pay initialises TVPayment with
 * the base class's current activity and builds a PayInfo from the order number, notify URL,
 * product name and price supplied by the base class and IxnoNexCommon. It then submits the
 * PayInfo. The callback only logs each status and shows a toast when the order cannot be created.
 */
package com.ixnonex.youjoysafa;

import android.util.Log;
import android.widget.Toast;

import com.gs.GSThirdManager;
import com.xmxgame.pay.PayInfo;
import com.xmxgame.pay.TVPayment;
import com.ixnonex.tvpay.IxnoNexCommon;

import org.json.JSONException;
import org.json.JSONObject;

public class SafaManager extends GSThirdManager{
	
	private static final String TAG = "SFActivityManager";
	private static SafaManager manager = null;
	
	/**
	 * Created lazily on the first call and reused after that.
	 */
	public static SafaManager getInstance() {
		if (manager == null) {
			return manager = new SafaManager();
		}else {
			return manager;
		}
	}

	@Override
	public String getName() {
		return "shafa";
	}

	@Override
	public void onPaySuccess() {
		int a=0;
		a++;
	}

	@Override
	public void onPayFailed() {
		int b=0;
		b++;
	}

	@Override
	protected void pay() {
		IxnoNexCommon.getInstance().getCurrentActivity();
		TVPayment.init(getCurActivity());
		
		final PayInfo payInfo = new PayInfo();  //创建一个PayInfo对象
        JSONObject data = new JSONObject(); //创建JSONObject 对象记录订单信息
        // A JSONException is only printed, and the possibly empty data object is still attached.
        try {
            data.put("order_no", getOrder());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        payInfo.setCustomData(data);
        payInfo.setNotifyUrl(getURL());  //这是购买成功后的支付服务器回调地址
        // The product name is mapped through getTypeProductName before it is set.
        payInfo.setName(IxnoNexCommon.getInstance().getTypeProductName(IxnoNexCommon.getInstance().getProductName()));
        // Quantity is fixed at one, and the price comes from the base class's getPrice.
        payInfo.setQuantity(1);
        payInfo.setPrice(getPrice());
        payInfo.setExtras("收款信息：示例公司","QQ群：10000000","电话：400-000-0000");
        TVPayment.create(payInfo, new TVPayment.Callback() {

            @Override
            public void onStatusChanged(int status, PayInfo payInfo) {
                // Going by the log texts, 1 is order created, 2 creation failed, 11 paid, 12
                // payment failed and -1 cancelled. Any other status is ignored, and none of these
                // branches calls onPaySuccess or onPayFailed.
                switch (status) {
                    case 1: {
                        Log.d(TAG, "订单创建成功 " + payInfo.getCallbackOrderID());
                        break;
                    }
                    case 2: {
                        Log.d(TAG, "订单创建失败");
                        Toast.makeText(getCurActivity(), "订单信息请求出错", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 11: {
                        Log.d(TAG, "支付成功 订单号" + payInfo.getCallbackOrderID());
                        break;
                    }
                    case 12: {
                        Log.d(TAG, "支付失败 订单号 " + payInfo.getCallbackOrderID());
                        break;
                    }
                    case -1: {
                        Log.d(TAG, "订单取消: 订单号 " + payInfo.getCallbackOrderID());
                        break;
                    }

                }

            }
        });
	}

}
