/*
 * Runs the SMS-code step of phone registration, where all input comes from an on-screen keypad
 * driven by YYKeyboardTool instead of the system keyboard. Key views carry Integer tags 1–13, and
 * the key callbacks use those tags to pick one of three images per key (normal, selected, pressed)
 * and to map keys to digits, backspace, resend and finish. A 60-second countdown thread posts
 * ticks to a Handler that disables the resend key until it reaches zero. Finishing sends the phone
 * number, password and typed code to the register endpoint, then stores the credentials and
 * reports a login. The mAlive flag is shared by the UI thread, the countdown thread and the
 * request callbacks so that work stops once the activity is destroyed.
 */
package com.ixnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.youjoyacountsystem.R;
import com.gs.GSPreferenceTool;
import com.gs.GSRequestInterface;
import com.gs.GSRequestTool;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.lorlano.account.YYKeyCallback;
import com.lorlano.account.YYKeyboardTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnonexAccount;
import com.ixnonex.utils.NetWorkUrlTool;
import com.ixnonex.youjoypay.GSYJActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the key callback for the keypad panel. The GSRequestInterface methods here are empty;
 * the real requests use anonymous GSRequestInterface instances in submitCode and getCodeMore.
 */
public class RigesterGetCodeActivity extends GSYJActivity implements YYKeyCallback, GSRequestInterface {
    private Button mLoginSure;
    private Button mGetCode;
    private MyEditText mAccountRigesterSMSEdit;

    /**
     * Selected-state images, indexed by tag - 1. The order follows the keypad grid row by row: 1,
     * 2, 3, back / 4, 5, 6, 0 / 7, 8, 9, get code / finish. So tag 8 is zero, tag 4 is backspace,
     * tag 12 is resend and tag 13 is finish.
     */
    private int[] mBitmapTwo = {
            R.drawable.one_2,
            R.drawable.two_2,
            R.drawable.three_2,
            R.drawable.arrow_back_2,
            R.drawable.four_2,
            R.drawable.five_2,
            R.drawable.six_2,
            R.drawable.zero_2,
            R.drawable.seven_2,
            R.drawable.eight_2,
            R.drawable.nine_2,
            R.drawable.get_code_2,
            R.drawable.finishrigester1
    };

    private TextView mPhoneTextView;

    private boolean mFlag;

    /**
     * Both values come from the "phonenum" and "password" intent extras in onInit. They are sent
     * with the requests and saved to preferences after a successful registration. Either one is
     * null if its extra is absent.
     */
    private String mPhoneNumber, mPassword;

    /**
     * True from onCreate until onDestroy. The countdown loop and both requests'
     * getActivityRunnable read it, so no ticks or request results are handled after destroy.
     */
    private boolean mAlive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_rigester_sms_code);
        mAlive = true;
        // Registering with IxnoNexCommon lets submitCode close this screen by class name once
        // registration succeeds.
        IxnoNexCommon.getInstance().addActivity(this);
    }

    public void onInit() {
        super.onInit();
        ImageView imageView = (ImageView) findViewById(R.id.account_rigester_title);
        imageView.setImageBitmap(ImgTool.getBitmap(this, R.drawable.acountrigester));

        View view = findViewById(R.id.account_rigester_sms_button);
        mLoginSure = (Button) view.findViewById(R.id.sure_enter_button);
        ImgTool.adaptLowAPI(mLoginSure,
                new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
                        R.drawable.finishrigester0)));

        mGetCode = (Button) view.findViewById(R.id.button_next);
        YYEdittextTools.changeButtonSize(mGetCode, this);
        // The resend key starts disabled and the countdown starts at once, so a new code can only
        // be requested after the 60 ticks reach zero and the handler enables the key again.
        YYKeyboardTool.getInstance().setEnable(mGetCode, false);
        getYZM(mGetCode);

        View progress = findViewById(R.id.account_sms_progress);
        ImageView iv_progress = (ImageView) progress.findViewById(R.id.show_progress);
        iv_progress.setImageBitmap(ImgTool.getBitmap(this, R.drawable.jindu_0));

        TextView left_text = (TextView) progress.findViewById(R.id.left_Text);
        TextView right_text = (TextView) progress.findViewById(R.id.right_Text);
        left_text.setText("修改信息");
        right_text.setText("手机验证");

        mAccountRigesterSMSEdit = (MyEditText) findViewById(R.id.account_rigester_sms_edit);
        YYEdittextTools.changeMyEditTextHintSize(mAccountRigesterSMSEdit, this, "请输入验证码");

        // This activity receives the down, up, select and unselect events for the keys inside the
        // button panel.
        YYKeyboardTool.getInstance().setCallback(view, this);


        // Forward key events to the on-screen keyboard; only BACK is left to the system
        mAccountRigesterSMSEdit.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key on the edit field is forwarded to the keypad tool, which moves focus
                // and fires the onYYKey callbacks.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    YYKeyboardTool.getInstance().okKeyDown(keyCode);
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    YYKeyboardTool.getInstance().okKeyUp(keyCode);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mAccountRigesterSMSEdit.setCursorVisible(false);
                } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mAccountRigesterSMSEdit.setCursorVisible(true);
                }
                // Returning true for every other key consumes it, so the field never gets typed
                // characters. Its text changes only through addEditTextString. BACK returns false
                // so the system still handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return true;
            }
        });

        Intent intent = getIntent();
        mPhoneTextView = (TextView) findViewById(R.id.account_rigest_phone_num);
        // If the extra is missing, the label keeps its layout text.
        if (intent.getStringExtra("phonenum") != null) {
            mPhoneTextView.setText(intent.getStringExtra("phonenum"));
        }

        mPhoneNumber = intent.getStringExtra("phonenum");
        mPassword = intent.getStringExtra("password");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAlive = false;
    }

    @Override
    public boolean getActivityRunnable() {

        return mAlive;
    }

    @Override
    public String onRequestStart() {
        return null;
    }

    @Override
    public void onRequestFinish(Object o) {

    }

    @Override
    public void onRequestFailed(String msg) {

    }

    @Override
    public void onYYKeyDown(View view) {
        // Every view that reaches these callbacks must carry an Integer tag; a missing or
        // non-Integer tag throws when it is unboxed.
        int tag = (Integer) view.getTag();
        // Pressed-state images, in the same tag order as mBitmapTwo.
        int[] bitmaps = {
                R.drawable.one_3,
                R.drawable.two_3,
                R.drawable.three_3,
                R.drawable.arrow_back_3,
                R.drawable.four_3,
                R.drawable.five_3,
                R.drawable.six_3,
                R.drawable.zero_3,
                R.drawable.seven_3,
                R.drawable.eight_3,
                R.drawable.nine_3,
                R.drawable.get_code_3,
                R.drawable.finishrigester2
        };
        // Tags outside 1..13 are ignored, which also keeps tag - 1 inside the 13-element array.
        if (tag > 0 && tag <= 13) {
            ImgTool.adaptLowAPI(view,
                    new BitmapDrawable(getResources(),
                            ImgTool.getBitmap(this, bitmaps[tag - 1])));
        }
    }

    @Override
    public void onViewSelect(View view) {
        int tag = (Integer) view.getTag();
        if (tag > 0 && tag <= 13) {
            ImgTool.adaptLowAPI(view,
                    new BitmapDrawable(getResources(),
                            ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));
        }
    }

    @Override
    public void onViewUnSelect(View view) {

        // Unselected-state images, in the same tag order as mBitmapTwo.
        int[] bitmaps = {
                R.drawable.one_1,
                R.drawable.two_1,
                R.drawable.three_1,
                R.drawable.arrow_back_1,
                R.drawable.four_1,
                R.drawable.five_1,
                R.drawable.six_1,
                R.drawable.zero_1,
                R.drawable.seven_1,
                R.drawable.eight_1,
                R.drawable.nine_1,
                R.drawable.get_code_1,
                R.drawable.finishrigester0
        };
        int tag = (Integer) view.getTag();
        if (tag > 0 && tag <= 13) {
            ImgTool.adaptLowAPI(view,
                    new BitmapDrawable(getResources(),
                            ImgTool.getBitmap(this, bitmaps[tag - 1])));
        }
        // While the countdown is running, the resend key shows the seconds as text, so it gets the
        // red inactive look instead of the normal image. This matches what the countdown handler
        // draws when the key is not focused.
        if (tag == 12) {
            Button button = (Button) view;
            if (button.getText().length() > 0) {
                ImgTool.adaptLowAPI(view,
                        new BitmapDrawable(getResources(),
                                ImgTool.getBitmap(this, R.drawable.get_code_null)));
                button.setTextColor(Color.RED);
            }
        }
    }

    /**
     * A negative value means backspace and drops the last character; any other value is appended
     * as a digit. The finish key is reset and disabled first, then enabled only if the field ends
     * up non-empty. Results longer than 11 characters are not applied: with "12345678901" and
     * value 5, s becomes 12 characters and the field stays unchanged. A backspace on an empty
     * field leaves "" and keeps finish disabled.
     */
    public void addEditTextString(int value) {
        ImgTool.adaptLowAPI(mLoginSure,
                new BitmapDrawable(getResources(), ImgTool.getBitmap(this,
                        R.drawable.finishrigester0)));
        YYKeyboardTool.getInstance().setEnable(mLoginSure, false);
        if (mAccountRigesterSMSEdit != null) {
            String s = mAccountRigesterSMSEdit.getText().toString();
            if (value < 0) {
                if (s.length() > 0) {
                    s = s.substring(0, s.length() - 1);
                }
            } else {
                s = mAccountRigesterSMSEdit.getText().toString() + value;
            }
            if (s.length() <= 11) {
                mAccountRigesterSMSEdit.setText(s);
                mAccountRigesterSMSEdit.setSelection(s.length());
            }
            if (mAccountRigesterSMSEdit.getText().length() > 0) {
                YYKeyboardTool.getInstance().setEnable(mLoginSure, true);
            }
        }
    }

    @Override
    public void onYYKeyUp(View view) {
        int tag = (Integer) view.getTag();
        // -1 stays the value for tag 4, which is backspace. For tags 12 and 13, value is never
        // used because only tags below 12 reach addEditTextString.
        int value = -1;
        if (tag > 0 && tag <= 13) {
            // The digit value follows the grid position, not the tag. For example, tag 5 gives 4,
            // tag 8 gives 0 and tag 11 gives 9.
            switch (tag) {
                case 1:
                    value = 1;
                    break;
                case 2:
                    value = 2;
                    break;
                case 3:
                    value = 3;
                    break;
                case 4:
                    value = -1;
                    break;
                case 5:
                    value = 4;
                    break;
                case 6:
                    value = 5;
                    break;
                case 7:
                    value = 6;
                    break;
                case 8:
                    value = 0;
                    break;
                case 9:
                    value = 7;
                    break;
                case 10:
                    value = 8;
                    break;
                case 11:
                    value = 9;
                    break;
                case 12:
                    // The new code request and a fresh countdown start together. The first tick,
                    // 60, disables the key and shows the seconds, replacing the selected image
                    // drawn below.
                    getCodeMore();
                    getYZM((Button) view);
                    break;
                case 13:
                    // An empty field only shows a toast; any non-empty code is submitted without
                    // further checks.
                    if (mAccountRigesterSMSEdit.getText().toString().equals("")) {
                        Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
                    } else {
                        submitCode();
                    }
                    break;
            }

            // After release, the key returns to its selected look because it keeps focus.
            ImgTool.adaptLowAPI(view,
                    new BitmapDrawable(getResources(),
                            ImgTool.getBitmap(this, mBitmapTwo[tag - 1])));

            if (tag < 12) {
                addEditTextString(value);
            }
        }

    }

    /**
     * Posts the values 60 down to 0 to the handler, one per second, for 61 messages in all. The
     * loop stops early once mAlive turns false, so the 0 that re-enables the resend key is not
     * sent after destroy. An interrupt only cuts the current wait short.
     */
    private void showWaitMinutes(final Handler handler) {
        Thread thread = new Thread() {

            @Override
            public void run() {
                if (mAlive) {
                    for (int i = 60; i >= 0 && mAlive; i--) {
                        Message msg = new Message();
                        msg.what = i;
                        handler.sendMessage(msg);
                        try {
                            sleep(1 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        };
        thread.start();
    }

    public void getYZM(final Button view) {
        final Activity activity = this;
        // The no-argument Handler binds to the looper of the thread calling getYZM. Because of
        // that, the view updates in handleMessage run on that thread rather than on the countdown
        // thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Ticks 1–60 show the remaining seconds and keep the key disabled. The blue image
                // is used when the key has focus and the red image when it does not.
                if (msg.what > 0 && msg.what <= 60) {
                    if (YYKeyboardTool.getInstance().getNowView() == view) {
                        ImgTool.adaptLowAPI(view,
                                new BitmapDrawable(getResources(), ImgTool.getBitmap(activity,
                                        R.drawable.get_code_blue_null_0)));
                        view.setTextColor(Color.WHITE);
                    } else {
                        ImgTool.adaptLowAPI(view,
                                new BitmapDrawable(getResources(), ImgTool.getBitmap(activity,
                                        R.drawable.get_code_null)));
                        view.setTextColor(Color.RED);
                    }
                    YYKeyboardTool.getInstance().setEnable(view, false);
                    view.setText(msg.what + "");
                } else if (msg.what == 0) {
                    view.setText("");
                    if (YYKeyboardTool.getInstance().getNowView() == view) {
                        ImgTool.adaptLowAPI(view,
                                new BitmapDrawable(getResources(), ImgTool.getBitmap(activity,
                                        R.drawable.get_code_2)));
                    } else {
                        ImgTool.adaptLowAPI(view,
                                new BitmapDrawable(getResources(), ImgTool.getBitmap(activity,
                                        R.drawable.get_code_1)));
                    }
                    YYKeyboardTool.getInstance().setEnable(view, true);
                }
            }
        };
        showWaitMinutes(handler);
    }

    /**
     * Sends the phone number, password and code to Account/Register. A non-JSONObject result is
     * ignored.
     */
    private void submitCode() {
        GSRequestTool.startRequest(this,
                new GSRequestInterface() {

                    @Override
                    public String onRequestStart() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("phonenumber", mPhoneNumber);
                        map.put("password", mPassword);
                        map.put("code", mAccountRigesterSMSEdit.getText().toString());
                        return NetWorkUrlTool.initUrl(RigesterGetCodeActivity.this, "Account/Register?", map);
                    }

                    @Override
                    public void onRequestFinish(Object o) {
                        if (o instanceof JSONObject) {
                            String uId;
                            try {
                                // Both user_id and gold must be integer fields. If either one is
                                // missing, a JSONException is thrown before anything is saved, so
                                // no preferences are written and no screens are closed.
                                uId = String.valueOf(((JSONObject) o).getInt("user_id"));
                                String gold = String.valueOf(((JSONObject) o).getInt("gold"));

                                GSPreferenceTool.putString(RigesterGetCodeActivity.this, "account", mPhoneNumber);
                                GSPreferenceTool.putString(RigesterGetCodeActivity.this, "password", mPassword);
                                // "typelogin" is set to "account", recording the login type along
                                // with the account and password just saved.
                                GSPreferenceTool.putString(RigesterGetCodeActivity.this, "typelogin", "account");
                                IxnonexAccount account = new IxnonexAccount(uId, gold, mPhoneNumber);
                                IxnoNexCommon.getInstance().setmPhoneNum("手机登录");
                                IxnoNexCommon.getInstance().youleLoginSuccess(account);
                                IxnoNexCommon.getInstance().setLockLogin(0);
                                // Closes the login-type screen and both registration screens,
                                // including this one, through the list they were added to in
                                // onCreate.
                                IxnoNexCommon.getInstance().deleteActivity(ChooseLoginTypeActivity.class.getName());
                                IxnoNexCommon.getInstance().deleteActivity(RigesterAccountActivity.class.getName());
                                IxnoNexCommon.getInstance().deleteActivity(RigesterGetCodeActivity.class.getName());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onRequestFailed(String msg) {
                        // A failed registration resets the login lock to 0, the same as a success,
                        // and shows the server message.
                        IxnoNexCommon.getInstance().setLockLogin(0);
                        Toast.makeText(RigesterGetCodeActivity.this, msg,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean getActivityRunnable() {
                        return mAlive;
                    }
                });
    }

    /**
     * Asks Account/SendRegisterCode to send a new code to mPhoneNumber. A successful response is
     * ignored, and a failure only shows its message.
     */
    private void getCodeMore() {
        GSRequestTool.startRequest(this,
                new GSRequestInterface() {

                    @Override
                    public String onRequestStart() {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("phonenumber", mPhoneNumber);
                        return NetWorkUrlTool.initUrl(RigesterGetCodeActivity.this,
                                "Account/SendRegisterCode?", map);
                    }

                    @Override
                    public void onRequestFinish(Object o) {
                    }

                    @Override
                    public void onRequestFailed(String msg) {
                        Toast.makeText(RigesterGetCodeActivity.this, msg,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public boolean getActivityRunnable() {
                        return mAlive;
                    }
                });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving with back also resets the login lock to 0.
        IxnoNexCommon.getInstance().setLockLogin(0);
    }
}
