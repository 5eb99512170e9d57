/*
 * Base activity for the pay screens. It scales images to the display width, walks the view tree
 * once to attach click and focus listeners and restyle widgets, then turns clicks and focus
 * changes into overridable hooks. onCreate sets ImgTool.scale, and onStart runs initView and then
 * onInit once. Subclasses override onInit, onButtonClick, onButtonFocus and onButtonUnFocus. It
 * also opens HandleResultActivity as a waiting screen and closes it through its static
 * statActivity.
 */
package com.ixnonex.youjoypay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gs.GSActivity;
import com.lorlano.account.ImgTool;
import com.lorlano.account.YYEdittextTools;
import com.ixnonex.tvpay.Constants;
import com.ixnonex.tvpay.IxnoNexCommon;

public class GSYJActivity extends GSActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private boolean mNeedInit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Set before super.onCreate and before any layout loads. A 1920-pixel-wide display gives
		// 1.5, and a 1280 one gives 1.0.
		ImgTool.scale = dm.widthPixels/1280.0F;
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs once per instance, so an onStart after a restart does not reattach listeners. The
		// subclass has to call setContentView in onCreate so the view tree exists by this point.
		if(mNeedInit){
			initView(getWindow().getDecorView());
			onInit();
			mNeedInit = false;
		}
	}
	
	
	/**
	 * 在初始化完成后会调用该方法
	 */
	public void onInit(){
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	
	@Override
	public final void onClick(View v) {
		onButtonClick(v);
		//播放点击的音乐
		IxnoNexCommon.getInstance().playButtonMusic();
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
	}

	/**
	 * 点击回调
	 */
	public void onButtonClick(View view){
		
	}
	
	/**
	 * 遍历控件树并初始化控件
	 * @param view
	 */
	public final void initView(View view){
		if(view instanceof ViewGroup){
			ViewGroup group = (ViewGroup) view;
			// Children are visited before their parent. Only focusable views get listeners, so
			// other views never reach onButtonClick or the focus hooks.
			for(int i=0;i<group.getChildCount();i++){
				View child = group.getChildAt(i);
				initView(child);
			}
		}
		//根据不同的控件类型来初始化
		if(view.isFocusable()){
			view.setOnClickListener(this);
			view.setOnFocusChangeListener(this);
		}
		
		if(view instanceof ImageView){
			ImageView imageView = (ImageView) view;
			Bitmap bitmap = ImgTool.getBitmap(imageView);
			if(bitmap!=null)
				imageView.setImageBitmap(bitmap);
		}
		
		//初始化EdiutText
		if(view instanceof EditText){
			EditText editText = (EditText) view;
			if(editText.getHint()!=null){
				YYEdittextTools.changeHint(editText, this, editText.getHint().toString());
				editText.setHintTextColor(Constants.GSGreen);
				YYEdittextTools.closeSoftKeyBoard(editText, this);
			}
		}else if(view instanceof TextView){
			TextView textView = (TextView) view;
			
			//设置字体
			Typeface typeface = Typeface.create("黑体", Typeface.NORMAL);
			textView.setTypeface(typeface);
			
			//设置背景
			if(textView.getBackground()!=null){
				Bitmap bitmap = ImgTool.getBitmap(textView);
				if(bitmap!=null)
					ImgTool.adaptLowAPI(textView, new BitmapDrawable(getResources(), bitmap));
			}
		}
	}
	
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {		
		if (hasFocus) {
			if(v instanceof EditText)
			{
				EditText editText = (EditText) v;
				ImgTool.adaptLowAPI(editText, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_1)));
				editText.setTextColor(Color.BLACK);
				editText.setHintTextColor(Color.GRAY);
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The soft keyboard is hidden each time a field gains focus.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
			onButtonFocus(v);			
		} else {
			if (v instanceof EditText) {
				EditText editText = (EditText) v;
				ImgTool.adaptLowAPI(editText, new BitmapDrawable(getResources(), ImgTool.getBitmap(this, R.drawable.edit_2)));
				editText.setTextColor(Constants.GSGreen);
				editText.setHintTextColor(Constants.GSGreen);
			}
			// The button sound plays on focus loss only, not on focus gain.
			onButtonUnFocus(v);
			//播放点击的音乐
			IxnoNexCommon.getInstance().playButtonMusic();
		}
	}
	
	public void onButtonFocus(View v){
	}

	public void onButtonUnFocus(View v) {
	}
	
	
	
	/**
	 * 点击支付，确认后出现等待支付的界面
	 * 打开等待界面
	 */
	public final void showWaittingActivity(GSActivity activity, String type){
		// The intent carries the type string, "card" from the card screen. The activity argument
		// serves only as the intent's context.
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.setClass(activity, HandleResultActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 关闭掉等待界面
	 */
	public static void hideWaittingActivity(){
		// Does nothing when no waiting screen is recorded.
		if(HandleResultActivity.statActivity != null){
			HandleResultActivity.statActivity.finish();
		}
	}
	
}
