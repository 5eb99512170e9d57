/*
 * Forwards tagged log lines to a local HTTP log collector on a dedicated background thread.
 * Loading the class runs the static block, which builds the single handler thread, reads the
 * SENDLOG switch from Game.ini and then builds the tag-to-module table. Callers use ni, which
 * always writes to logcat. When sending is on and the tag is known, ni also queues a message, and
 * handleMessage then performs the blocking POST off the caller's thread.
 */
package com.welmerio.sdk.billing.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import org.apache.http.client.ClientProtocolException;

public class YLog implements Handler.Callback{
	private HandlerThread handlerThread;
	private static Handler handler;
	/**
	 * Stays true when Game.ini is missing or unreadable, since the constructor only overwrites it
	 * after a successful load.
	 */
	private static boolean logEnabled = true;
	private static Category category;
	
	static{
		new YLog();
		category = new Category();
	}
	
	private YLog(){
		handlerThread = new HandlerThread("AcmeGameLog");
		handlerThread.start();
		// Binding the Handler to the background looper makes handleMessage, and so every network
		// POST, run on this thread rather than on the thread that called ni.
		handler = new Handler(handlerThread.getLooper(), this);
		String path_Game = GlobalData.mContext.getFilesDir().getParent() + "/res/Game.ini";
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(path_Game));
			Properties dfProperties = new Properties();
			dfProperties.load(in);
			// A missing key defaults to "1". Only the first character is tested, so "1" or "10"
			// enables sending and anything else disables it.
			String p = dfProperties.getProperty("SENDLOG", "1");
			if(p.startsWith("1")){
				logEnabled = true;
			}
			else{
				logEnabled = false;
			}
			Log.d("YLog", "QOSASS_Allowed = " + logEnabled + ", p = " + p);
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
			
		} finally{
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					
				}
			}
		}
		Log.d("YLog", "init AcmeLog");
	}
	 
	/**
	 * Runs on the handler thread. Sends content as the UTF-8 request body to a URL whose path
	 * carries the level, module code and tag, then reads one response line. Returns 0 only when
	 * that line is exactly "0"; any other reply, a connect timeout after 3 seconds or an I/O error
	 * yields -1. handleMessage ignores the result.
	 */
	private static int postLog(int logLevel, String tags, int moduleCode, String content){
		int result = -1;
		HttpURLConnection conn = null;
		OutputStreamWriter writer = null;
		BufferedReader reader = null;
		try{
			String urlStr = "http://127.0.0.1:8087/logup/"+logLevel+"/"+moduleCode+"/"+tags;
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setConnectTimeout(3000);
			conn.setRequestMethod("POST");
			writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			writer.write(content);
			writer.flush();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String response = reader.readLine();
			if("0".equals(response)){
				result = 0;
			}
		}catch(UnsupportedEncodingException e){
			
		} catch (ClientProtocolException e) {
			
		} catch (IOException e) {
			
		} finally{
			try {
				if(reader != null) reader.close();
			} catch (IOException e) {
				
			}
			try {
				if(writer != null) writer.close();
			} catch (IOException e) {

			}
			if(conn != null){
				try{
					conn.disconnect();
				}catch(Exception e){}
			}
		}
		return result;
	}
	
	/**
	 * Always returns 0, whether or not anything was queued. Tags absent from the module table are
	 * logged locally only. Example: ni("GameSdkBilling", "ok") finds code 501 and queues what=1
	 * with arg1=501.
	 */
	public static int ni(String tags, String content){
    	Log.i(tags, content);
    	if(logEnabled){
    		Integer code = category.moduleCodes.get(tags);
    		if(code==null){
    			return 0;
    		}
    		int moduleCode = code;
    		
    		// obtain(handler) sets the message target, so sendMessage delivers it to handleMessage
    		// on the log thread; what=1 becomes the log level in the URL path.
    		Message msg = Message.obtain(handler);
    		msg.what = 1;
    		msg.arg1 = moduleCode;
    		Bundle b = new Bundle();
    		b.putString("tag", tags);
    		b.putInt("module", moduleCode);
    		b.putString("msg", content);
    		msg.setData(b);
    		handler.sendMessage(msg);
    	}
    	return 0;
    }
	
	
	@Override
	public boolean handleMessage(Message msg) {
		Log.d("YLog", "get message:" + msg.what);
		switch(msg.what){
		case 0:
		case 1:
		case 2: 
		case 3: 
		case 4:
			Bundle b = msg.getData();
			String tag = b.getString("tag");
			int module = b.getInt("module");
			String message = b.getString("msg");
			Log.i("YLog", "what = "+msg.what+", tag = "+tag+", module = "+module+", message = "+message);
			postLog(msg.what, tag, module, message);
		}
		return false;
	}
	
	/**
	 * The public static names are the only tags ni forwards. The private constructor maps each one
	 * to its module code, and all six map to 501.
	 */
	public static class Category{
		public static String GameSdkStart = "GameSdkStart";
		public static String GameSdkActivite = "GameSdkActivite";
		public static String GameSdkBilling = "GameSdkBilling";
		public static String GameSdkCost = "GameSdkCost";
		public static String GameSdkExit = "GameSdkExit";
		public static String GameSdkFreq = "GameSdkFreq";
		
		private int startModule = 501;
		private int activiteModule = 501;
		private int billingModule = 501;
		private int costModule = 501;
		private int exitModule = 501;
		private int freqModule = 501;
		
		private HashMap<String, Integer> moduleCodes;
		/**
		 * Instance fields are initialised before the constructor body runs, so every map entry
		 * receives 501.
		 */
		private Category(){
			moduleCodes = new HashMap<String, Integer>();
			moduleCodes.put(Category.GameSdkStart, this.startModule);
			moduleCodes.put(Category.GameSdkActivite, this.activiteModule);
			moduleCodes.put(Category.GameSdkBilling, this.billingModule);
			moduleCodes.put(Category.GameSdkCost, this.costModule);
			moduleCodes.put(Category.GameSdkExit, this.exitModule);
			moduleCodes.put(Category.GameSdkFreq, this.freqModule);
		}
		
	}
}
