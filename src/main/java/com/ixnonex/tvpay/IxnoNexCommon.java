package com.ixnonex.tvpay;

import android.app.Activity;
import android.app.DevInfoManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.gs.GSErrorTool;
import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.gs.GSThirdManager;
import com.gs.SoundPlay;
import com.ixnonex.Wechat.ConfigHelper;
import com.ixnonex.model.config;
import com.ixnonex.utils.Device;
import com.ixnonex.utils.LogUtils;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoylib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.wocheng.proxylib.ProxyInterface;
import tv.wocheng.proxylib.ProxyLib;

public final class IxnoNexCommon implements ProxyInterface {
    static final String tag = "IxnoNexCommon";
    /**
     * stateFlag moves from StateFlag_None to StateFlag_Init in newInit and to StateFlag_Request in
     * setSession; userflag uses the two login values to mark a guest login request in flight.
     */
    public static int StateFlag_None = 0;
    public static int StateFlag_Init = 1;
    public static int StateFlag_Request = 2;
    public static int userFlag_LoginStart = 3;
    public static int userFlag_loginFinish = 4;
    // sandbox环境
    @Deprecated
    public static int SANDBOX_ENV = 1;
    /**
     * Static, so the lazily built sound tool outlives exit() and is shared by every later
     * instance.
     */
    private static SoundPlay mSoundTool = null;
    // 生产环境
    public static int PROD_ENV = 2;
    /**
     * exit() clears this, so the next getInstance call builds a fresh object with every field back
     * at its default.
     */
    static IxnoNexCommon inst = null; // 对外的接口实例化
    private String mPhoneNum;
    /**
     * Set by onThirdLoginSuccess or onThirdLoginFailed; on channel 1129 login reads its UId as
     * device_code, so a third-party login must have succeeded before login runs on that channel.
     */
    private LoginAccount mThirdAccount; // 第三方数据account
    public ProgressDialog mdialog;
    /**
     * Counts failed init requests: values 0 to 2 trigger a retry, 3 gives up. Nothing resets it,
     * so every later login call shares the same budget.
     */
    public int success_key = 0;
    /**
     * Retry counter for user/info failures, same pattern as success_key but with no give-up branch
     * once it reaches 3.
     */
    public int user_info = 0;
    /**
     * Lets showToast show the init warning only once; ToCheck's non-gold path sets it back to
     * true.
     */
    public boolean is_success = true;
    /**
     * volatile because requestUserData spins on it from a background thread while the login
     * callback writes it.
     */
    public volatile int userflag = 0;
    /**
     * 0 means no login is being dispatched; openLogin raises it to 1, and login callbacks, newInit
     * and message 5001 put it back to 0.
     */
    private int lockLogin = 0;
    /**
     * Marks a purchase asked for before the session arrived; messages 5003 and 5004 resume or drop
     * it.
     */
    private boolean is_loadpay = false;
    /**
     * Once true, requestUserData replays the cached user id and gold instead of asking the server;
     * openLogin clears it.
     */
    private boolean openPayFlag = false;
    /**
     * -1 until the first balance reaches setmGold.
     */
    private int mGold = -1;
    private String userId = "";
    /**
     * Only initSuccess sets this true, and only with a listener registered; exit() sets it false.
     */
    private Boolean mIsInit = false;
    private String mProductName = "";
    private String mProductEx = "";
    private String mGameOrder = "";
    private String mSession = ""; // 初始化返回的session
    private JSONObject mObjects = null; // Product对象
    private int mPrice = 0; // 商品价格
    private int appId = 0; // 应用Id
    private String appName = ""; // 应用名称
    private String mThirdName = "";
    private boolean mThirdFlag = false;
    private String stbCode = "";
    /**
     * Only assigned here; newInit maps its debug argument onto Constants.DEBUG and does not write
     * env.
     */
    private int env = SANDBOX_ENV; // sandbox or prod
    /**
     * False when openLogin ran before any session existed; initSuccess then replays the login by
     * account type and sets it back.
     */
    public boolean init_suc = true;
    /**
     * Same role as init_suc, but cleared when openLogin sees the "null" session that cleaner sets,
     * and replayed from cleaner's reply.
     */
    public boolean initchange_suc = true;
    private int loginCount = 0;
    private String mBindMessage = null;
    private String payChannel = "channel_name";
    private int channel = 0;
    private Activity mCurActivity = null;
    private TvPayListener mListener = null;
    private AccountInfo mUserData = new AccountInfo();
    private String mGestureId = "";
    private List<Activity> mActivityList = new ArrayList<Activity>();
    /**
     * ToCheck drops pay attempts made within 1500 ms of the last one; for example calls at 1000 ms
     * and 2000 ms are 1000 ms apart, so the second returns without paying.
     */
    private long mLastCallDepositTime = 0L;
    private IxnoNexLogin mIxnoNexLogin = null; // 用户点击登录的接口实例
    private GSThirdManager mThirdManager = null;
    private String accountType = ""; // account 登录方式 tourist游客,account账号登录,wxLogin微信登录
    long time1 = 0;
    long time2 = 0;
    private long requestStart = 0;
    private long requestEnd = 0;
    private boolean JSONFlag = false;// 判断返回json状态表示
    private final String retry = "初始化重试";
    /**
     * Counts non-account requestUserData calls so that channel 1129 starts a third-party guest
     * login only on the first one.
     */
    private int thirdgestureLoginCount = 0;
    private int stateFlag = StateFlag_None;

    /**
     * Set when a guest login fails; initSuccess then posts 5001 to run openLogin again.
     */
    private boolean tourist_load = false;
    /**
     * When true, message 5001 skips replaying openLogin and message 5004 skips the tourist login
     * callback.
     */
    private boolean set_isuse = false;
    /**
     * Set by SDKInit so that initSuccess calls the listener's WxLogin once init finishes.
     */
    private boolean wx_load = false;
    
    /**
     * On channel 1011 a guest account with this false is sent to bindAccount instead of paying;
     * newInit resets it to false.
     */
    private boolean mBindFlag = false;

    public int getUserflag() {
        return userflag;
    }

    public void setUserflag(int userflag) {
        this.userflag = userflag;
    }

    public void setis_use(boolean set_use) {
        set_isuse = set_use;
    }
    public boolean getis_use(){
       return set_isuse;
    }
    public int getStateFlag() {
        return stateFlag;
    }

    public void setStateFlag(int stateFlag) {
        this.stateFlag = stateFlag;
    }
    
    public boolean ismBindFlag() {
		return mBindFlag;
	}

	public void setmBindFlag(boolean mBindFlag) {
		this.mBindFlag = mBindFlag;
	}

	public native String dontTouchMePlease(String index);
    
    public native String getToken();
    
    // 加载动态库
    static {
        // Runs when the class is first loaded, so a missing native library fails with
        // UnsatisfiedLinkError before any instance exists.
        System.loadLibrary("youjoytv");
    }

    /*
     * 初始化时环境变量
     */
    public int getAppEnv() {
        return env;
    }

    // 单例
    public static synchronized IxnoNexCommon getInstance() {
        // The synchronized method keeps two threads from creating two instances; after exit() the
        // next call starts over with a new one.
        if (inst == null) {
            inst = new IxnoNexCommon();
        }
        return inst;
    }

    protected IxnoNexCommon() {
    }

    /**
     * Only one listener is held, and a new one replaces the old. onInitFailed, onInitSuccess,
     * YJPaySucc, sendNetErrorMessage, onCanCel and onPayFailed use mListener without a null check,
     * so one must be registered before they run.
     */
    public void registerSDKListener(TvPayListener listener) {
        if (mListener != listener) {
            mListener = listener;
        }
    }

    public void unregisterSDKListener() {
        mListener = null;
    }

    @SuppressWarnings("static-access")
    protected synchronized void newInit(int game_id, String name, int debug, int appChannel, Activity curActivity, GSThirdManager manager) {
        mThirdManager = manager;
        mCurActivity = curActivity;
        channel = appChannel;
        appId = game_id;
        appName = name;
        // debug==2为生产环境 debug == 1 为沙盒环境
        if (debug == PROD_ENV) {
            Constants.DEBUG = false;
        } else {
            Constants.DEBUG = true;
        }
        // Empties the saved login type preference each time init starts.
        GSPreferenceTool.putString(curActivity, "typelogin", "");
        payChannel = ConfigHelper.getPayChannel(mCurActivity);
        if (channel != 1129) {
        	setmBindFlag(false);
            setLockLogin(0);
            if (accountType.equals("")) {
                setAccountType("");
            }
            LogUtils.i("初始化完成第三步-->", "===============newInit==================");
            // The third manager is initialized before stateFlag marks init as started.
            mThirdManager.init(mCurActivity);
            setStateFlag(StateFlag_Init);
        }
    }

    // 初始化2
    public synchronized void login(Context context) {
        LogUtils.i("初始化完成第五步-->", "===============login==================");
        requestStart = System.currentTimeMillis();
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("version", "" + config.VERSION);
        parameters.put("platform", "2");
        if (channel == 1129) {
            parameters.put("device_code", mThirdAccount.getUId());
        } else if (channel == 1208) {
            DevInfoManager mDevInfoManager = (DevInfoManager) getCurrentActivity().getSystemService("devinfo_data");
            String name = "STB.UserID";
            if (mDevInfoManager == null) {
                mPayHandler.sendEmptyMessage(7);
            } else {
                stbCode = mDevInfoManager.getValue(name);
                if (stbCode != null) {
                    parameters.put("device_code", "ahtelecom_ixnonex_" + stbCode);
                    mPayHandler.sendEmptyMessage(8);
                } else {
                    mPayHandler.sendEmptyMessage(7);
                }
            }

        } else {
            parameters.put("device_code", Device.getDeviceId(context) + "");
        }
        // StringFilter swaps characters that would break the query for spaces before the name is
        // sent.
        parameters.put("device_name", StringFilter(Device.getDeviceName()));
        parameters.put("channel_id", getInstance().getAppChannel() + "");
        parameters.put("game_id", getInstance().getAppId() + "");

        final String url = NetWorkUrlTool.initUrl(context, "application/init?", parameters);
        LogUtils.i("设置url==>", url);
        GSRequestTool.startRequest(context, new GSRequestInterface() {

            @Override
            public String onRequestStart() {
                return url;
            }

            @Override
            public void onRequestFinish(Object result) {
                // onDeviceReportCompletedNew returns false when the reply lacks "session" or
                // "product", so initSuccess runs only for a complete reply.
                boolean flag = onDeviceReportCompletedNew((JSONObject) result);
                // 如果初始化没问题
                if (flag) {
                    LogUtils.i("初始化完成第六步-->", "===========initSuccess 初始化完成=========");
                    initSuccess();
                }
            }

            @Override
            public void onRequestFailed(String failed) {
                // The first three failures each start a new login and report 1001, 1002 and 1003
                // in turn; the fourth failure, with success_key at 3, reports init failure to the
                // listener.
                if (success_key < 3) {
                    login(mCurActivity);
                    String error = "";
                    if (success_key == 0) {
                        error = "1001";

                    } else if (success_key == 1) {
                        error = "1002";
                    } else {
                        error = "1003";
                    }
                    success_key++;
                    GSErrorTool.sendError(error, context);
                } else {
                    getInstance().onInitFailed();
                    // No session will arrive now, so the pending 9003 and 9004 polls are
                    // cancelled; otherwise they would repost every 500 ms without end.
                    mPayHandler.removeMessages(9003);
                    mPayHandler.removeMessages(9004);
                    needHandlerShow(failed);
                }
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    /**
     * Posts message 1 with the text so the toast is shown on the handler's looper, whatever thread
     * the caller is on.
     */
    public void needHandlerShow(String message) {
        Message mess = Message.obtain();
        mess.what = 1;
        mess.obj = message;
        mPayHandler.sendMessage(mess);
    }

    /*
     * 初始化成功做一些事情
     */
    private void initSuccess() {
        LogUtils.i("==================== 初始化完成  第一步 initSuccess ====================", "");
        if (mListener != null) {
            mIsInit = true;
            mListener.onSDKInitSuccess();
            LogUtils.i("初始化第一步tourist_load==>", tourist_load + "");
            LogUtils.i("初始化第一步wx_load==>", wx_load + "");
            if (tourist_load) {
                mPayHandler.sendEmptyMessage(5001);
            }
            if (wx_load) {
                mListener.WxLogin();
            }
            mPayHandler.sendEmptyMessage(5004);
            mPayHandler.sendEmptyMessage(9002);
            LogUtils.i("初始化第一步init_suc==>", init_suc + "");
            if (!init_suc) {
                if (accountType.equals("tourist")) {
                    mPayHandler.sendEmptyMessage(9003);
                } else if (accountType.equals("account")) {
                    mPayHandler.sendEmptyMessage(9004);
                } else if (accountType.equals("wxLogin")) {
                    mPayHandler.sendEmptyMessage(9004);
                }
                init_suc = true;
            }
           
            
        }
    }

    /**
     * A non-numeric user_id throws JSONException, which skips the gold step as well. Without a
     * listener, the gold only reaches mUserData, and mGold and openPayFlag stay unchanged.
     */
    public void parseUserData(JSONObject data) {
        try {
            if (data.has("user_id")) {
                mGestureId = String.valueOf(data.getInt("user_id"));
                if (mListener != null) {
                    LogUtils.d("leshibind", mGestureId);
                    mListener.getIxnonexGestureInfo(mGestureId);
                    setUserId(mGestureId);
                }
            }
            if (data.has("gold")) {
                mUserData.setBalance(data.getInt("gold")); // 获取u币数 为int类型
                if (mListener != null) {
                    mListener.onBalanceUpdated(getAccountBalance());
                    setmGold(getAccountBalance());
                    // 点击支付状态
                    openPayFlag = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getmGold() {
        return mGold;
    }

    /**
     * Keeps mGold and the AccountInfo balance equal, so either getter gives the same value.
     */
    public void setmGold(int mGold) {
        this.mGold = mGold;
        mUserData.setBalance(mGold);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /*
     * 提示商品不存在并上报
     */
    public void openPay() {
        if (mCurActivity != null) {
            String nothing = "商品不存在";
            needHandlerShow(nothing);
            GSErrorTool.sendError(nothing, mCurActivity);
        }
    }

    public String device_id = "";

    public void setDevidceID(String str) {
        device_id = str;
    }

    public String getDevidceID() {
        return device_id;
    }

    // 支付1
    public void openPay(String produName, String ex, String gameOrder) {
        SetOpenPayFlag(true);
        // This local shadows the channel field with the same value.
        int channel = getAppChannel();
        mGameOrder = gameOrder;
        mProductName = produName;
        mProductEx = ex;
        time1 = System.currentTimeMillis();
        // 直接支付后弹出登陆
        Log.i("session值", mSession + "");
        if (mSession.equals("")) {
            is_loadpay = true;
            mListener.onSDKInitialize();
        } else {
            if (getAccountType().equals("")) {
                if(channel != 1013){
                    needHandlerShow("支付前请先登陆!");
                }else{
                    ToCheck();
                }
            } else {
                ToCheck();
            }
        }
    }

    /**
     * Picks the pay route. On channel 1013 anyone but an account user gets message 7000. Gold
     * products go to the third-party pay flow. For other products the SDK must be initialized; if
     * the price is above the balance, the user is sent to the third-party flow, otherwise the
     * server pay request runs. For example, with a balance of 100, a price of 150 goes to pay()
     * and a price of 80 goes to the server request.
     */
    public void ToCheck() {
        mPrice = getProductPrice(mProductName); // 商品单价
        // 户外版本用户登陆才让支付
        int ChannelId = getAppChannel();
        if (ChannelId == 1013 && !getAccountType().equals("account")) {
            mPayHandler.sendEmptyMessage(7000);
        } else {
            if (getProductIsGold(mProductName)) { // 判断商品是否为金币
                long time = System.currentTimeMillis();
                if ((time - mLastCallDepositTime) < 1500L) {
                    return;
                }
                mLastCallDepositTime = time;
                mPrice = getProductPrice(mProductName); // 商品单价
                int appChannel = getAppChannel();
                String type = getAccountType();
                boolean flag = ismBindFlag();
                // Channel 1011 guests must bind an account first; the throttle time has already
                // been stamped, so a retry within 1500 ms is dropped.
                if(appChannel == 1011){
                    if(type.equals("tourist") && (!flag)){
                        mThirdManager.bindAccount();
                        return;
                    }
                }
                pay();
            } else {
                if (!getSDKInitStatus()) {
                    if (mListener != null) {
                        mListener.onSDKInitFailed();
                    }
                } else {
                    int price = getProductPrice(mProductName);
                    if (price > getAccountBalance()) {
                        long time = System.currentTimeMillis();
                        // Same throttle as the gold branch, but a dropped call still returns, so
                        // an underfunded purchase never reaches the server request.
                        if ((time - mLastCallDepositTime) >= 1500L) {
                            mLastCallDepositTime = time;
                            mPrice = getProductPrice(mProductName);
                            int appChannel = getAppChannel();
                            String type = getAccountType();
                            boolean flag = ismBindFlag();
                            if(appChannel == 1011){
                                if(type.equals("tourist") && (!flag)){
                                    mThirdManager.bindAccount();
                                    return;
                                }
                            }
                            pay();
                        }
                        return;
                    }
                    if(!getProductIsGold(mProductName)){
                        // Sends the product id, extension and game order; the reply's gold becomes
                        // the new balance in both mUserData and mGold and goes to the listener.
                        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {
                            @Override
                            public String onRequestStart() {
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("product_id", mProductName);
                                params.put("extra_params", mProductEx);
                                params.put("out_order_no", mGameOrder);
                                return NetWorkUrlTool.initUrl(mCurActivity, "pay/ixnonex/request?", params);
                            }
        
                            @Override
                            public void onRequestFinish(Object result) {
                                // A reply that is not a JSONObject, or lacks gold, changes
                                // nothing.
                                if (result instanceof JSONObject) {
                                    JSONObject object = (JSONObject) result;
                                    if (object.has("gold")) {
                                        int gold = 0;
                                        try {
                                            gold = object.getInt("gold");
                                            mUserData.setBalance(gold);
                                            setmGold(gold);
                                            if (mListener != null) {
                                                mListener.onBalanceUpdated(gold);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
        
                            @Override
                            public void onRequestFailed(String failed) {
                                needHandlerShow(failed);
                            }
        
                            @Override
                            public boolean getActivityRunnable() {
                                return true;
                            }
                        });
                    }
                }
                // Allows showToast to show the init warning again on the next failed lookup.
                is_success = true;
            }
        }
    }

    public void YJPaySucc(String product_name, String price) {
        mListener.onPaySucc(product_name, price);

    }

    public void pay() {
        LogUtils.d("pay()方法", "mThirdManager.startPay();");
        mThirdManager.startPay();
    }

    /**
     * With openPayFlag set and a listener present, it replays the cached id and gold without any
     * network call. Otherwise it may first start a guest login (channel 1013 for non-account
     * users, or channel 1129 on the first call only), waits off the main thread while that login
     * is in flight, then asks user/info.
     */
    public synchronized void requestUserData() {
        // 点击支付时：存在youjoyGesture数据直接返回，不刷新
        if (openPayFlag && (mListener != null)) {
            mListener.getIxnonexGestureInfo(getUserId());
            mListener.onBalanceUpdated(getmGold());
        } else {
            if (getAppChannel() == 1013) {
                if(!accountType.equals("account")){
                    getInstance().requestThirdLogin();
                }
            }
            if ((!accountType.equals("account"))) {
                thirdgestureLoginCount++;
                if ((thirdgestureLoginCount == 1) && (getAppChannel() == 1129)) {
                    getInstance().requestThirdLogin();
                }
            }
            // The login's reply comes on the main thread, so only another thread waits for it.
            while (Looper.myLooper() != Looper.getMainLooper() && getInstance().getUserflag() == userFlag_LoginStart) {

            }
            // The reply goes through parseUserData, then 5003 resumes any parked purchase.
            GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {

                @Override
                public String onRequestStart() {
                    return NetWorkUrlTool.initUrl(mCurActivity, "user/info?");
                }

                @Override
                public void onRequestFinish(Object result) {
                    parseUserData((JSONObject) result);
                    LogUtils.d("leshibind", "游客登录");
                    mPayHandler.sendEmptyMessage(5003);
                }

                @Override
                public void onRequestFailed(String failed) {
                    String error = "";
                    // Failures 1 to 3 report 1026, 1027 and 1028 and call requestUserData again,
                    // which repeats the guest login checks; after the third failure the error is
                    // dropped silently.
                    if (user_info < 3) {
                        if (user_info == 0) {
                            error = "1026";
                        } else if (user_info == 1) {
                            error = "1027";
                        } else if (user_info == 2) {
                            error = "1028";
                        }
                        GSErrorTool.sendError(error, getCurrentActivity());
                        requestUserData();
                        user_info++;
                    }

                }

                @Override
                public boolean getActivityRunnable() {
                    return true;
                }

            });
        }
    }

    // 游客登录3
    public synchronized void requestLogin() {
        setUserflag(userFlag_LoginStart);
        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {
            @Override
            public String onRequestStart() {
                return NetWorkUrlTool.initUrl(mCurActivity, "account/guestLogin?");
            }

            @Override
            public void onRequestFinish(Object result) {
                setUserflag(userFlag_loginFinish);
                // Channel 1208 shows the devinfo value as the login name; other channels store a
                // fixed guest label.
                if (getAppChannel() == 1208) {
                    if (stbCode != null) {
                        Log.i("展示id", stbCode + "");
                        getInstance().setmPhoneNum(stbCode);
                        mPayHandler.sendEmptyMessage(9);
                    } else {
                        mPayHandler.sendEmptyMessage(7);
                    }
                } else {
                    getInstance().setmPhoneNum("游客登录");
                }
                // App 1006 reads user data with a separate user/info request; other apps read it
                // straight from the guest login reply.
                if (getAppId() == 1006) {
                    requestUserData();
                    LogUtils.d("leshibind", "游客登录");
                } else {
                    mPayHandler.sendEmptyMessage(5003);
                    parseUserData((JSONObject) result);
                }
                setLockLogin(0);

            }

            @Override
            public void onRequestFailed(String failed) {
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);
                // Lets initSuccess retry this login through message 5001. If init never finished,
                // the listener is asked to initialize again; otherwise the error is shown.
                tourist_load = true;
                if (mSession.equals("")) {
                    GSErrorTool.sendError("1011", getInstance().getCurrentActivity());
                    mListener.onSDKInitialize();
                } else {
                    needHandlerShow(failed + "");
                }
                if (mListener != null) {
                    mListener.getIxnonexGestureInfo("");
                    LogUtils.d("leshibind", failed);
                }
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    /**
     * Works as a setter despite its name: it replaces the current activity and returns it.
     */
    public Activity getActivity(Activity activity) {
        mCurActivity = activity;
        return mCurActivity;
    }

    public String getmBindMessage() {
        return mBindMessage;
    }

    public void setmBindMessage(String mBindMessage) {
        this.mBindMessage = mBindMessage;
    }

    // 游客登录3
    public synchronized void requestThirdLogin() {
        setUserflag(userFlag_LoginStart);
        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {

            @Override
            public String onRequestStart() {
                return NetWorkUrlTool.initUrl(mCurActivity, "account/guestLogin?");
            }

            @Override
            public void onRequestFinish(Object result) {
                if (channel != 1013) {
                    getInstance().setAccountType("tourist");
                } else {
                    getInstance().setAccountType("account");
                }
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);
            }

            @Override
            public void onRequestFailed(String failed) {
                // The error report joins the failure text with the init start time, requestEnd and
                // whether an init reply was parsed, separated by "|".
                GSErrorTool.sendError(failed + "|" + requestStart + "|" + requestEnd + "|" + JSONFlag, getCurrentActivity());
                setUserflag(userFlag_loginFinish);
                setLockLogin(0);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }

        });

    }

    /**
     * Turns each of & < > ' " into a space, for example Tom's "TV" becomes Tom s  TV with two
     * spaces.
     */
    public static String StringFilter(String str) {
        return str.replace("&", " ").replace(">", " ").replace("<", " ").replace("'", " ").replace("\"", " ");
    }

    /**
     * Tells the listener, destroys the third manager, clears several fields on the shared instance
     * and drops the singleton. References still held to the old object keep their other fields.
     */
    public synchronized void exit(Context context) {
        if (inst != null) {
            if (inst.mListener != null) {
                inst.mListener.onExitPay();
            }
            if (mThirdManager != null) {
                mThirdManager.destroy();
            }
            inst.appName = null;
            inst.mCurActivity = null;
            inst.payChannel = null;
            inst.mIsInit = false;
            inst = null;
        }
    }

    /**
     * Gives false after exit() or before initSuccess has run with a listener.
     */
    public Boolean getSDKInitStatus() {
        if (inst == null) {
            return Boolean.valueOf(false);
        }
        if (mIsInit) {
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    @SuppressWarnings("unused")
    public boolean onDeviceReportCompletedNew(JSONObject object) {
        try {
            String session = object.getString("session");
            LogUtils.i("初始化session", "session=" + session);
            setSession(session);
            mObjects = object.getJSONObject("product");
            JSONFlag = true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // 退出
    public void onExitPay() {
        if (mListener != null) {
            mListener.onExitPay();
        }
    }

    // 查余额
    public void onPullBalanceCompleted(Boolean flag, String response) {
        if (flag) {
            try {
                JSONObject j = new JSONObject(response);
                int code = j.getInt("code");
                if (code == 0) {
                    JSONObject data = j.getJSONObject("data");
                    int balance = data.getInt("balance");
                    mUserData.setBalance(balance);
                    if (mListener != null) {
                        mListener.onBalanceUpdated(balance);
                    }
                } else {
                    if (mListener != null) {
                        mListener.onBalanceUpdated(0);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (mListener != null) {
                    mListener.onBalanceUpdated(0);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onBalanceUpdated(0);
            }
        }
    }

    public AccountInfo getAccountInfo() {
        return mUserData;
    }

    public int getAccountBalance() {
        return mUserData.getBalance();
    }

    public int getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public int getAppChannel() {
        return channel;
    }

    /**
     * Any session value, including the "null" marker from cleaner, advances stateFlag to
     * StateFlag_Request.
     */
    public void setSession(String session) {
        mSession = session;
        setStateFlag(StateFlag_Request);

    }

    public String getSession() {
        return mSession;
    }

    public String getSessionNumber() {
        return mSession;
    }

    public Activity getCurrentActivity() {
        return mCurActivity;
    }

    public int getPrice() {
        return mPrice;
    }

    /**
     * Built only once an activity is known, and it loads the button sound as sound id 1, which
     * playButtonMusic plays.
     */
    public SoundPlay getSoundTool() {
        if ((mSoundTool == null) && (mCurActivity != null)) {
            mSoundTool = new SoundPlay();
            mSoundTool.initSounds(mCurActivity);
            mSoundTool.loadSfx(mCurActivity, R.raw.button, 1);
        }
        return mSoundTool;
    }

    public void playButtonMusic() {
        if (getSoundTool() != null) {
            mSoundTool.play(1, 0);
        }
    }

    public GSThirdManager getThirdManager() {
        return mThirdManager;
    }

    // 取出商品Id对应的商品信息
    public JSONObject getProduct(String strProduct) {
        JSONObject menuItem = null;
        if (mObjects == null) {
            showToast();
        } else if (mObjects.has(strProduct)) {

            try {
                menuItem = mObjects.getJSONObject(strProduct); // 通过商品ID取对应的商品信息
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            GSErrorTool.sendError("获取商品" + strProduct + "失败", mCurActivity);
        }
        return menuItem;
    }

    // 取出商品信息中是否为金币
    public boolean getProductIsGold(String produName) {
        boolean isGold = false;
        JSONObject menuItem = getProduct(produName); // 商品名id
        if (menuItem == null) {
            if (mCurActivity != null) {
                showToast();
            }
        } else {
            if (menuItem.has("is_gold")) {
                try {
                    if (menuItem.getBoolean("is_gold")) {
                        isGold = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return isGold;
    }

    // 取出商品信息中商品的金额
    public int getProductPrice(String productName) {
        int price = 0;
        JSONObject menuItem = getProduct(productName); // 商品名id
        if (menuItem == null) {
            showToast();
        } else {
            if (menuItem.has("amount")) {
                try {
                    price = menuItem.getInt("amount");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return price;
    }

    // 取出第三方商品Id
    public String getThirdProductId(String productName) {
        String id = null;
        JSONObject menuItem = getProduct(productName);
        if (menuItem == null) {
            showToast();
        } else {
            if (menuItem.has("third_product_id")) {
                try {
                    id = menuItem.getString("third_product_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return id;
    }

    // 取出商品Id对应的商品名称
    public String getTypeProductName(String productName) {
        String TypeName = null;
        JSONObject menuItem = getProduct(productName); // 商品名id
        if (menuItem == null) {
            showToast();
        } else {
            if (menuItem.has("name")) {
                try {
                    TypeName = menuItem.getString("name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return TypeName;
    }

    // 商品图片url
    public String getProductURL(String productName) {
        return "http://pay.sdk-host.example/static/sdk_img/le.png";
    }

    // 登录后记录的手机号或id
    public String getPhoneNum() {
        Log.i("返回", mPhoneNum + "");
        return mPhoneNum;
    }

    public void setmPhoneNum(String mPhoneNum) {
        this.mPhoneNum = mPhoneNum;
    }

    public String getGameOrder_no() {
        return mGameOrder;
    }

    // 当前商品名称
    public String getProductName() {
        return mProductName;
    }

    // 当前商品对应的商品价格
    public int getNowProductPrice() {
        return getProductPrice(getInstance().getProductName());
    }

    // 扩展Id
    public String getProductEx() {
        return mProductEx;
    }

    public void finishPay() {
        if (mListener != null) {
            mListener.onExitPay();
        }
    }

    public void onInitFailed() {
        LogUtils.i("onInitFailed", "1");
        mListener.onSDKInitFailed();
    }

    public void onInitSuccess() {
        mListener.onSDKInitSuccess();
    }

    public int getLockLogin() {
        return lockLogin;
    }

    public void setLockLogin(int lockLogin) {
        this.lockLogin = lockLogin;
    }

    public int getAutoAccount() {
        return autoAccount;
    }

    public void setAutoAccount(int autoAccount) {
        this.autoAccount = autoAccount;
    }

    /**
     * Set to 1 when cleaner's init reply arrives.
     */
    private int autoAccount = 0;

    /**
     * Sends application/init again with the plain device id on every channel. On channel 1013 it
     * sets the session to "null" when the request starts, so openLogin parks logins by clearing
     * initchange_suc and 9003 or 9004 keep polling. The reply replaces the session and replays the
     * parked login; a failure cancels the polls and shows the error without retrying.
     */
    public void cleaner() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("version", "" + config.VERSION);
        parameters.put("platform", "2");
        parameters.put("device_code", Device.getDeviceId(mCurActivity));
        parameters.put("device_name", StringFilter(Device.getDeviceName()));
        parameters.put("channel_id", getInstance().getAppChannel() + "");
        parameters.put("game_id", getInstance().getAppId() + "");
        final String url = NetWorkUrlTool.initUrl(mCurActivity, "application/init?", parameters);
        GSRequestTool.startRequest(mCurActivity, new GSRequestInterface() {
            @Override
            public String onRequestStart() {
                if (channel == 1013) {
                    setSession("null");
                }
                return url;
            }

            @Override
            public void onRequestFinish(Object result) {
                onDeviceReportCompletedNew((JSONObject) result);
                autoAccount = 1;
                if (!initchange_suc) {
                    if (accountType.equals("tourist")) {
                        mPayHandler.sendEmptyMessage(9003);
                    } else if (accountType.equals("account")) {
                        mPayHandler.sendEmptyMessage(9004);
                    } else if (accountType.equals("wxLogin")) {
                        mPayHandler.sendEmptyMessage(9004);
                    }
                    initchange_suc = true;
                }
            }

            @Override
            public void onRequestFailed(String failed) {
                mPayHandler.removeMessages(9003);
                mPayHandler.removeMessages(9004);
                needHandlerShow(failed);
            }

            @Override
            public boolean getActivityRunnable() {
                return true;
            }
        });
    }

    public void SetOpenPayFlag(boolean flag) {
        openPayFlag = flag;
    }

    /**
     * Clears openPayFlag so the next requestUserData fetches fresh data. With lockLogin at 0, a
     * "null" session parks the login for cleaner and an empty one parks it for initSuccess, with
     * accountType already stored for the replay. Because lockLogin only ever becomes 1, count ends
     * up as 1 (dispatch) or 2 (a login is already running).
     */
    public void openLogin(String loginType, IxnoNexLogin ixnonexLogin) {
        openPayFlag = false;
        mIxnoNexLogin = ixnonexLogin;
        accountType = loginType;
        int count = getLockLogin();
        LogUtils.i("每次请求登录的count值111==>", count + "");
        LogUtils.i("每次请求登录的mSession值", mSession + "");
        if (count == 0) {
            if (mSession.equals("null")) {
                initchange_suc = false;
                return;
            } else if (mSession.equals("")) {
                init_suc = false;
                return;
            } else {
                init_suc = true;
            }
        }
        // Example: the first call sees 0, gets 1 and dispatches; a second call before any callback
        // sees 1, gets 2, shows the in-progress toast and sends empty gesture info.
        count++;
        LogUtils.i("每次请求登录的count++之后的值222==>", count + "");
        if (count > 1) {
            if (count == 2) {
                needHandlerShow("正在登录中");
            }
            if (mListener != null) {
                mListener.getIxnonexGestureInfo("");
            }
        } else {
            // The lock is set before the type checks, so an account or wxLogin request with a null
            // login object leaves it at 1 without posting anything.
            setLockLogin(count);
            if (loginType.equals("tourist")) {
                accountType = "tourist";
                LogUtils.i("leshibind", "============== 游客登录9003 ==============");
                mPayHandler.sendEmptyMessage(9003);
            }
            if (loginType.equals("account")) {
                if (mIxnoNexLogin != null) {
                    accountType = "account";
                    LogUtils.i("leshibind", "============== 账户登录9004 ==============");
                    mPayHandler.sendEmptyMessage(9004);
                }
            }
            if (loginType.equals("wxLogin")) {
                if (mIxnoNexLogin != null) {
                    accountType = "wxLogin";
                    LogUtils.i("leshibind", "============== 微信登录9004 ==============");
                    mPayHandler.sendEmptyMessage(9004);
                }
            }
        }

    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    /*
     * 乐视渠道登录回调
     */
    public void youleLoginSuccess(IxnonexAccount ixnonexAccount) {
        if (mListener != null) {
            mListener.getIxnonexInfo(ixnonexAccount);
        }
    }

    /**
     * Without a listener nothing is recorded, so WxLogin is not called later.
     */
    public void SDKInit() {
        if (mListener != null) {
            wx_load = true;
            mListener.onSDKInitialize();
        }

    }

    /*
     * 非乐视渠道登录2
     */
    public void onThirdLoginSuccess(String name, String uId) {
        if (mListener != null) {
            Log.d("ixnonex", "登陆成功");
            mThirdAccount = new LoginAccount(name, uId);
            mListener.onLoginSuccess(new LoginAccount(name, uId));
            int channel = getAppChannel();
            if (channel == 1013) {
                requestThirdLogin();
            }
        }
    }

    /*
     * 微信登录回调
     */

    public void Wx_LoginSuccess(int gold, int type, String id, String extra_name) {
        if (mListener != null) {
            mListener.getIxnonexWXInfo(gold, type, id, extra_name);
        }
    }

    /*
     * 第三方登录失败
     */
    public void onThirdLoginFailed(String failReason) {
        if (mListener != null) {
            // The stored account is built from the failure reason, so getThirdUserInfo is not null
            // after a failure.
            mThirdAccount = new LoginAccount(failReason);
            mListener.onLoginFailed();
        }
    }

    /*
     * 返回第三方登录信息
     */
    public LoginAccount getThirdUserInfo() {
        if (mThirdAccount != null) {
            Log.d("youjou", "传值" + mThirdAccount.getName() + mThirdAccount.getUId());
        }
        return mThirdAccount;
    }

    /*
     * 返回第三方名字（户外登录的名字）用于退出提示第三方名字
     */
    public String getThirdName() {
        String Name = "";
        if (mThirdAccount != null && getAccountType().equals("account")) {
            Name = mThirdAccount.getName();
        }
        return Name;
    }

    /*
     * 返回微信昵称 用于退出提示微信名字
     */
    public String getWxName() {
        String Wx_name = "";
        int ChannelId = getInstance().getAppChannel();
        if (getInstance().getAccountType().equals("wxLogin")) {
            Wx_name = GSPreferenceTool.getString(getInstance().getCurrentActivity(), "extra_name", "");
        }
        if(ChannelId == 1162){
            Wx_name=GSPreferenceTool.getString(getInstance().getCurrentActivity(),"fxNickName", "");
        }
        return Wx_name;
    }

    /*
     * 返回微信头像url
     */
    public String getWxAvatarUrl() {
        // Gives null, not an empty string, when the account type is not wxLogin.
        String Wx_url = null;
        if (getInstance().getAccountType().equals("wxLogin")) {
            Wx_url = GSPreferenceTool.getString(getInstance().getCurrentActivity(), "avatar_url", "");
        }
        return Wx_url;
    }

    public String getGesture() {
        return mGestureId;
    }

    public void addActivity(Activity activty) {
        mActivityList.add(activty);
    }

    public boolean getThirdFlag() {
        return mThirdFlag;
    }

    public void setThirdFlag(boolean thirdFlag) {
        mThirdFlag = thirdFlag;
    }

    public void deleteActivity(String className) {
        // Finishes and removes each activity whose class name matches; i-- keeps the index on the
        // shifted element. For example, deleting A from [A, B, A] checks B next and then removes
        // the second A, which leaves [B].
        for (int i = 0; i < mActivityList.size(); i++) {
            if (mActivityList.get(i).getClass().getName().equals(className)) {

                mActivityList.get(i).finish();
                mActivityList.remove(i);
                i--;
            }
        }
    }

    /**
     * Before a session exists, the init warning appears only once until is_success is reset; after
     * that, every call shows the product-missing message.
     */
    public void showToast() {

        if (getSessionNumber().equals("")) {
            if (is_success) {
                needHandlerShow("SDK初始化存在问题");
                is_success = false;
            }
        } else {
            needHandlerShow("商品不存在");
        }

    }

    public void doOnResume() {

        if (mThirdManager != null) {
            mThirdManager.Resume();
        }
    }

    public void doOnPause() {
        if (mThirdManager != null) {
            mThirdManager.pause();
        }

    }

    public void doOnDestory() {
        if (mThirdManager != null) {
            mThirdManager.destroy();
        }
    }

    /**
     * mThirdManager must be set by newInit first; newInit sets it on every channel, 1129 included.
     */
    public void onThirdLoginOut() {
        mThirdManager.onThirdLoginOut();
    }

    public void sendNetErrorMessage(String errorMessage) {
        mListener.getNetErrorMessage(errorMessage);
    }

    public void onCanCel() {
        mListener.onCanCalPay();
    }

    public void onPayFailed() {
        mListener.onPayFailed();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first built the singleton,
     * which is why getInstance must first run on a thread with a Looper. The catch around the body
     * hides runtime errors such as a toast with a null activity.
     */
    public final Handler mPayHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 0) {
                    Toast.makeText(mCurActivity.getApplicationContext(), "初始化失败", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1011) {// 游客账号不能支付
                    Toast.makeText(getCurrentActivity(), "游客账号无法支付,请登录乐视账号", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 5001) {
                    LogUtils.i("5001", "openLogin =================" + set_isuse);
                    // lockLogin is cleared right after the replay, so the next openLogin is not
                    // treated as a login already in progress.
                    if(!set_isuse){
                        openLogin(accountType, mIxnoNexLogin);
                    }
                    setLockLogin(0);
                } else if (msg.what == 5003) {
                    // Runs a parked purchase once user data has loaded, then clears the flag so it
                    // runs only once.
                    if (is_loadpay) {
                        ToCheck();
                        is_loadpay = false;
                    }
                } else if (msg.what == 5004) {
                    // After init, a tourist with a parked purchase gets the tourist login, and
                    // is_loadpay stays set so 5003 can finish the purchase. Any other type drops
                    // the parked purchase, with a login prompt when no type is set.
                    if (is_loadpay) {
                        if (getAccountType().equals("tourist")) {
                            if(!set_isuse){
                                mListener.TouristLogin();
                            }
                        } else {
                            if (getAccountType().equals("")) {
                                Toast.makeText(mCurActivity, "支付前请先登陆", Toast.LENGTH_SHORT).show();
                            }
                            is_loadpay = false;
                        }
                    }
                } else if (msg.what == 7000) {// 游客账号无法支付，请登陆小米账号
                    Toast.makeText(getCurrentActivity(), "游客账号无法支付，请登陆小米账号支付", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 9002) {
                    if (mdialog != null) {
                        mdialog.dismiss();
                    }
                } else if (msg.what == 9003) {// 游客登陆
                    LogUtils.i("9003打印session==>", getInstance().getSession());
                    // Keeps polling every 500 ms until the session holds a real value, then runs
                    // the guest login.
                    if (getInstance().getSession().equals("null")
                            || getInstance().getSession().equals("")) {
                        mPayHandler.sendEmptyMessageDelayed(9003, 500);
                    } else {
                        requestLogin();
                    }
                } else if (msg.what == 9004) {// 账户登录
                    LogUtils.i("9004打印session==>", getInstance().getSession());
                    if (getInstance().getSession().equals("null")
                            || getInstance().getSession().equals("")) {
                        mPayHandler.sendEmptyMessageDelayed(9004, 500);
                    } else {
                        mIxnoNexLogin.openLoging();
                    }
                } else if (msg.what == 7) {// 未获取到账户信息
                    Toast.makeText(getCurrentActivity(), "未获取到账户信息", Toast.LENGTH_SHORT).show();
                } else if (msg.what == 8) {// 初始化时获得的id
                    Toast.makeText(getCurrentActivity(), "初始化时获得安徽电信id:" + stbCode, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 9) {// 登录后返回的id
                    Toast.makeText(getCurrentActivity(), "登录后返回的安徽电信id:" + stbCode, Toast.LENGTH_SHORT).show();
                } else if (msg.what == 1) {
                    Toast.makeText(getCurrentActivity(), msg.obj.toString() + "", Toast.LENGTH_SHORT)
                            .show();
                }

            } catch (RuntimeException e) {

            }

        }
    };

    @Override
    public void onGetProxyDone() {
        // Called by the proxy library when it finishes and shows its environment state as a toast.
        String tips = "ProxyEnv is " + ProxyLib.isProxyEnv() + "\n" + ProxyLib.toStaticString();
        needHandlerShow(tips);
    }

}
