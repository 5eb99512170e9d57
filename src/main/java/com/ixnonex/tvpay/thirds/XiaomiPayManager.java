/*
 * Adapts the shared PayManager interface to the MiCommplatform SDK. login, logout and pay each
 * hand their work to the MiCommplatform singleton and wrap the caller's listener in an inner
 * adapter. Each adapter receives the SDK's integer result code, posts to the main looper, and
 * turns the code into one of the project's Constants status codes before calling the caller's
 * listener. pay builds a MiBuyInfoOnline from the Order and converts the order total to a whole
 * virtual-currency amount. queryOrder signs a key-sorted parameter set with HMAC-SHA1 before
 * handing it to Requester.
 */
package com.ixnonex.tvpay.thirds;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;
import com.ixnonex.tvpay.ConfigHelper;
import com.ixnonex.tvpay.Constants;
import com.ixnonex.tvpay.LoginListener;
import com.ixnonex.tvpay.LogoutListener;
import com.ixnonex.tvpay.PayListener;
import com.ixnonex.tvpay.PayManager;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.activity.XiaomiPayer;
import com.ixnonex.tvpay.helperclass.Requester;
import com.ixnonex.tvpay.models.LoginAccount;
import com.ixnonex.tvpay.models.Order;
import com.ixnonex.tvpay.utils.HmacSHA1Encryption;

import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; the private constructor leaves getInstance as the only way to obtain an
 * instance.
 */
public class XiaomiPayManager extends PayManager {

    private static XiaomiPayManager sInstance;

    private XiaomiPayManager() {

    }

    /**
     * Synchronized so two threads making the first call at once cannot each create an instance;
     * later calls return the cached one.
     */
    public static synchronized XiaomiPayManager getInstance() {
        if(sInstance == null) {
            sInstance = new XiaomiPayManager();
        }

        return sInstance;
    }

    @Override
    protected Class<? extends Activity> getChargePage() {
        return XiaomiPayer.class;
    }

    @Override
    public void login(Activity context, LoginListener listener) {
        MiCommplatform platform = MiCommplatform.getInstance();
        OnLoginProcessListener loginListener = new XiaomiLoginListener(listener);
        // The login result is not returned here; it arrives later through XiaomiLoginListener.
        platform.miLogin(context, loginListener);
    }

    @Override
    public void logout(Activity context, LogoutListener listener) {
        MiCommplatform platform = MiCommplatform.getInstance();
        // The logout outcome comes back through XiaomiLogoutListener rather than as a return
        // value.
        platform.miLogout(new XiaomiLogoutListener(listener));
    }

    @Override
    public String bulidServerMessage(Context context, Order order) {
        // Only the order id is included, so the result is one-key JSON such as
        // {"out_trade_no":"A1"}; if put throws, the stack trace is printed and the empty object {}
        // is returned.
        JSONObject obj = new JSONObject();
        try {
            obj.put("out_trade_no", order.orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    @Override
    public void pay(Activity activity, Order order, PayListener listener) {
        IxnoNexCommon sdk = IxnoNexCommon.getInstance();
        BigDecimal accountBalance = sdk.getAccountBalance();
        PayManager mgr = ConfigHelper.getPayManager();

        Context context = activity;

        MiBuyInfoOnline onlineItem = new MiBuyInfoOnline();
        // cp生成的订单号
        onlineItem.setCpOrderId(order.orderId);
        // Asks the PayManager configured in ConfigHelper, which need not be this instance, for the
        // text attached as the CP user info.
        onlineItem.setCpUserInfo(mgr.bulidServerMessage(context, order));
        // mibi - 游戏传递的虚拟货币金额（整数）
        double amount = order.product.price * order.productQuantity;
        // The order total times the per-RMB virtual-currency rate is cut toward zero by intValue.
        // For example, price 1.5 and quantity 3 give 4.5; at a rate of 10 that is 45, while a rate
        // of 1 would give 4.
        int mibi = BigDecimal.valueOf(amount).multiply(
                buyVirtualCurrencyForOneRMB()).intValue();
        if(Constants.DEBUG) {
            Log.d("IXNONEX_SDK", "charge mibi: " + mibi + " accountBalance: " + accountBalance.toPlainString());
            // In debug builds the computed amount is only logged and is then replaced by the
            // channel's fixed debug amount, cast to int.
            mibi = (int) ConfigHelper.getPayChannel().debugAmountVirtualCurrency;
        }
        onlineItem.setMiBi(mibi);

        Bundle bundle = new Bundle();
        // The current balance is sent as decimal text under the "balance" key; toPlainString keeps
        // exponent notation out of it.
        bundle.putString("balance", accountBalance.toPlainString());
        MiCommplatform mi = MiCommplatform.getInstance();
        String generateCpOrderId = mi.generateCpOrderId();
        if(Constants.DEBUG) {
            Log.d("IXNONEX_SDK", "generateCpOrderId " + generateCpOrderId);
        }
        // The payment result is delivered asynchronously to XiaomiPayProcessListener.
        mi.miUniPayOnline(activity, onlineItem, bundle,
                new XiaomiPayProcessListener(listener));
    }

    /**
     * Query parameter names; their letter case matters because the TreeMap below orders them.
     */
    static final String APP_ID = "appId";
    static final String UID = "UID";
    static final String SIGNATURE = "SIGNATURE";
    static final String CP_ORDER_ID = "cpOrderId";

    public void queryOrder(Activity context, String uid, String cpOrderId, String appSercet, String appId) {
        // TreeMap sorts String keys in natural order, where uppercase comes before lowercase. The
        // signed text is therefore always UID first, then appId, then cpOrderId; for example, uid
        // 7, appId a and order c give UID=7&appId=a&cpOrderId=c.
        TreeMap<String,String> treeMap = new TreeMap<String, String>();
        treeMap.put(APP_ID, appId);
        treeMap.put(CP_ORDER_ID, cpOrderId);
        treeMap.put(UID, uid);

        StringBuffer sb = new StringBuffer();
        Set<String> keySet = treeMap.keySet();
        // Each pair is followed by "&". The three fixed entries ensure the buffer is non-empty
        // before the trailing one is removed.
        for(String key : keySet) {
            sb.append(key).append("=").append(treeMap.get(key)).append("&");
        }
        // 删除末尾多余的 "&"
        sb.deleteCharAt(sb.length()-1);
        String sign = HmacSHA1Encryption.HmacSHA1Encrypt(sb.toString(), appSercet);
        // The signature covers only the three entries above; SIGNATURE is added to the map
        // afterwards, so it is sent but is not part of the signed text.
        treeMap.put(SIGNATURE, sign);

        // Requester.get receives all four entries, including the signature.
        Requester.get("http://mis.migc.xiaomi.com/api/biz/service/queryOrder.do", treeMap);
    }

    public void verifySession(String appId, String session, String uid) {

    }

    class XiaomiPayProcessListener implements OnPayProcessListener {

        /**
         * May be null, in which case finishPayProcess drops the result without logging.
         */
        PayListener listener;

        XiaomiPayProcessListener(PayListener listener) {
            this.listener = listener;
        }

        @Override
        public void finishPayProcess(final int errorCode) {
            if(listener == null) {
                return;
            }
            // Posting to the main looper makes the caller's listener run on the UI thread,
            // whatever thread the SDK calls back on.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (errorCode) {
                        case 0:// 完成购买
                            listener.onPaySuccess();
                            break;
                        // Both of these codes are reported as a cancel.
                        case -18004:
                        case -12:// 取消支付
                            listener.onPayFailed(Constants.PayStatusCode.PAY_CANCEL);
                            break;
                        case -18003:// 支付失败
                            listener.onPayFailed(Constants.PayStatusCode.PAY_FAIL);
                            break;
                        case -102:// 订单未登录
                            listener.onPayFailed(Constants.PayStatusCode.PAY_NOT_LOGIN);
                            break;
                        case -18006:
                            //订单已经执行
                            listener.onPayFailed(Constants.PayStatusCode.PAY_EXECUTED);
                            break;
                        // Any code not listed above ends as PAY_FAIL, the same status as -18003.
                        default:
                            listener.onPayFailed(Constants.PayStatusCode.PAY_FAIL);
                            break;
                    }
                }
            });
        }
    }

    class XiaomiLoginListener implements OnLoginProcessListener {

        private LoginListener listener;

        private XiaomiLoginListener(LoginListener listener) {
            this.listener = listener;
        }

        @Override
        public void finishLoginProcess(final int code, final MiAccountInfo account) {
            // Unlike the pay adapter, a missing listener is logged as an error before the result
            // is dropped.
            if(listener == null) {
                Log.e("IXNONEX_SDK", "xiaomi finishLoginProcess, but listener is null.");
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        case 0: // 当返回登陆成功时，获取用户的uid，和session。
                            // account is read only for code 0, so other codes never touch it.
                            long uid = account.getUid();
                            String session = account.getSessionId();
                            LoginAccount loginAccount = new LoginAccount(uid, session, true);
                            listener.onLoginSuccess(loginAccount);
                            if(Constants.DEBUG) {
                                Log.e("IXNONEX_SDK", "xiaomi finishLoginProcess account " + loginAccount);
                            }
                            break;
                        case -12: // 取消登陆
                            listener.onLoginFailed(Constants.LoginStatusCode.LOGIN_CANCEL);
                            break;
                        case -18006: // 进行登陆时，有可能之前登陆过了。
                            listener.onLoginFailed(Constants.LoginStatusCode.LOGIN_EXECUTED);
                            break;
                        default:
                            listener.onLoginFailed(Constants.LoginStatusCode.LOGIN_FAIL);
                            break;
                    }
                }
            });


        }

    }

    /**
     * Implements the login callback interface because miLogout reports its result through
     * OnLoginProcessListener.
     */
    class XiaomiLogoutListener implements OnLoginProcessListener {

        private LogoutListener listener;

        private XiaomiLogoutListener(LogoutListener listener) {
            this.listener = listener;
        }

        @Override
        public void finishLoginProcess(final int code, final MiAccountInfo account) {
            if(listener == null) {
                Log.e("IXNONEX_SDK", "xiaomi finishLoginProcess, but listener is null.");
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    switch (code) {
                        // Only -104 counts as a successful logout. The account that comes with it
                        // is wrapped in a LoginAccount built the same way as a login result, with
                        // the same true flag.
                        case -104:
                            long uid = account.getUid();
                            String session = account.getSessionId();
                            LoginAccount loginAccount = new LoginAccount(uid, session, true);
                            listener.onLogoutSuccess(loginAccount);
                            break;
                        // Every other code, including 0, is reported as a logout failure.
                        default:
                            listener.onLogoutFailed();
                            break;
                    }
                }
            });


        }

    }
}
