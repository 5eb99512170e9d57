/*
 * Shows a menu screen whose focusable buttons lead to account login, phone registration or
 * password recovery. On the first start, initView walks the whole view tree once. It makes this
 * activity the click and focus listener of every focusable view and redraws image and button
 * backgrounds as bitmaps through ImgTool. Focus changes swap each of the three known buttons
 * between its "1" drawable (focused) and its "0" drawable (unfocused). A click starts the matching
 * activity and closes this one. Destroy and back both reset the login lock through IxnoNexCommon,
 * and back also reports an account built from three empty strings.
 */
package com.ixnonex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.youjoyacountsystem.R;
import com.lorlano.account.ImgTool;
import com.ixnonex.tvpay.IxnoNexCommon;
import com.ixnonex.tvpay.IxnonexAccount;

public class ChooseLoginTypeActivity extends Activity implements OnFocusChangeListener,OnClickListener {
	
	/**
	 * Makes onStart run initView only once; later starts, such as returning to this screen, do not
	 * rebind listeners or reload bitmaps.
	 */
	private boolean mNeedInit = true;
	private boolean mAlive;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAlive = true;
		Log.i("TAG", "ChooseLoginTypeActivityonCreate");
		setContentView(R.layout.choose_login_type);
		
		//添加这个Activty到管理列表
		IxnoNexCommon.getInstance().addActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(mNeedInit) {
			// The decor view is the window's root, so the recursion reaches every view of the
			// inflated layout.
			initView(getWindow().getDecorView());
			mNeedInit = false;
		}
	}

	/**
	 * Recursion runs first, so each view's children are set up before the view itself.
	 */
	public final void initView(View v) {
		if(v instanceof ViewGroup){
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				initView(child);
			}
		}
		
		// Only focusable views get listeners, so a view must be focusable in the layout to react
		// to clicks here.
		if(v.isFocusable()) {
			v.setOnClickListener(this);
			v.setOnFocusChangeListener(this);
		}
		
		if(v instanceof ImageView) {
			ImageView image = (ImageView) v;
			Bitmap bg = ImgTool.getBitmap(this,image.getBackground());
			if(bg!=null){
				image.setImageBitmap(bg);
			}
		}else  if(v instanceof TextView){
			TextView tview = (TextView) v;
			if(tview.getBackground()!=null){
				Bitmap bitmap=ImgTool.getBitmap(tview);
				if (bitmap!=null) {
					Drawable drawable= new BitmapDrawable(getResources(), bitmap);
					ImgTool.adaptLowAPI(tview, drawable);
				}
			}
		}
		
		// Button extends TextView, so a button with a background has already been converted in the
		// branch above; here its background is first reset to the unfocused resource for the three
		// known ids and then converted again.
		if(v instanceof Button) {
			Button but = (Button) v;
			if(but.getId()==R.id.has_account_login){
				but.setBackgroundResource(R.drawable.myacount0);
			}else if (but.getId()==R.id.phone_rigester_account) {
				but.setBackgroundResource(R.drawable.phonerigester0);
			}else if (but.getId()==R.id.find_password) {
				but.setBackgroundResource(R.drawable.findpassword0);
			}
			
			Bitmap bg = ImgTool.getBitmap(this,but.getBackground());
			if(bg!=null){
				Drawable drawable= new BitmapDrawable(getResources(), bg);
				ImgTool.adaptLowAPI(but, drawable);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// All three ids share one pattern: the "1" drawable while focused and the "0" drawable
		// otherwise, so each button shows exactly one of the two states.
		if(hasFocus) {
			if(v.getId()==R.id.has_account_login){
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.myaconut1));
				ImgTool.adaptLowAPI(v, drawable);
			}else if (v.getId()==R.id.phone_rigester_account) {
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.phonerigester1));
				ImgTool.adaptLowAPI(v, drawable);
			}else if (v.getId()==R.id.find_password) {
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.findpassword1));
				ImgTool.adaptLowAPI(v, drawable);
			}
		}else {
			if(v.getId()==R.id.has_account_login){
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.myacount0));
				ImgTool.adaptLowAPI(v, drawable);
			}else if (v.getId()==R.id.phone_rigester_account) {
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.phonerigester0));
				ImgTool.adaptLowAPI(v, drawable);
			}else if (v.getId()==R.id.find_password) {
				Drawable drawable = new BitmapDrawable(getResources(),ImgTool.getBitmap(this, R.drawable.findpassword0));
				ImgTool.adaptLowAPI(v, drawable);
			}
		}
		IxnoNexCommon.getInstance().playButtonMusic();
	}

	@Override
	public void onClick(View v) {
		Intent newintent = new Intent();
		if(v.getId()==R.id.has_account_login){
			newintent.setClass(this, AccountLoginActivity.class);
			startActivity(newintent);
		}else if (v.getId()==R.id.phone_rigester_account) {
			newintent.setClass(this, RigesterAccountActivity.class);
			startActivity(newintent);
		}else if (v.getId()==R.id.find_password) {
			newintent.setClass(this, ChangePassWordActivity.class);
			startActivity(newintent);
		}
		
		// finish runs after every click, including focusable views with other ids, so the screen
		// closes even when no activity was started.
		finish();
		IxnoNexCommon.getInstance().playButtonMusic();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
		mAlive = false;
		//onDestroy时候解锁
		IxnoNexCommon.getInstance().setLockLogin(0);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		//用户被取消登录时候 解锁
		IxnoNexCommon.getInstance().setLockLogin(0);
		
		// The same empty-field account is reported whenever back is pressed here; the registration
		// screen reports "cancel" in its first field instead.
		IxnonexAccount account = new IxnonexAccount("", "", "");
		IxnoNexCommon.getInstance().youleLoginSuccess(account);
	}


}
