/*
 * Subclass of GSThirdManager whose pay() starts NullActivity from the current activity;
 * NullActivity then reads this singleton's order and reports a successful payment back through it.
 */
package com.ixnonex.dangbei;

import android.content.Intent;

import com.gs.GSThirdManager;
import com.ixnonex.tvpay.IxnoNexCommon;

public class DangBeiManager extends GSThirdManager
{
private static DangBeiManager instance=null;
private   static final int flag = 1024;
	 
	/**
	 * Lazily creates the single shared instance on the first call and returns it afterwards.
	 */
	public static DangBeiManager getinstance() {
		 if(instance==null) 
		 { 
			 instance = new DangBeiManager(); 
		 } 
		 return instance; 
	}
@Override
protected void pay() {
	IxnoNexCommon.getInstance();
	Intent intent = new Intent(DangBeiManager.this.getCurActivity(), NullActivity.class);
	DangBeiManager.this.getCurActivity().startActivity(intent);
}
@Override
public String getName() {
	return "ZNDS";
}




}
