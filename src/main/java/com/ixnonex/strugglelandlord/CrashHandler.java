/*
 * Takes over uncaught exceptions and runs a small event log that is persisted and uploaded. init
 * installs the handler and keeps the previous default one. A crash becomes an "e" event holding
 * version fields and stack traces, the queue is saved to the "sgandlogs" preferences, and the
 * process is killed after an 8000 ms pause. addEvent and insertEvent fill the shared msgs queue
 * and post message 0 to logHandler, which runs doLog; doLog posts the queue from a background
 * thread and drops what was sent. Message 1 runs setLogState, which asks the same server whether
 * general logging is open.
 */
package com.ixnonex.strugglelandlord;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixnonex.download.util.DeviceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";
	/**
	 * Static and shared by every method that touches preferences, the device key or the activity
	 * manager; it stays null until init or setContext runs, and those methods need it set.
	 */
	private static Context mContext;

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// 用来存储设备信息
	private Map<String, String> infos = new HashMap<String, String>();
	//运行中增加用户id
	public static String m_uid="";
	/**
	 * Sent as the "ch#" part of every uploaded batch; only setContext assigns it.
	 */
	public static int mchannelId=0;
	//日志开关
	public static boolean logOpened = false;
	//获取日志开关的次数
	public static int getLogStateCount=0;
	//调试日志开关
	private static boolean openDebugInfo = false;
	
	// 用于格式化日志时间
	private static SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss");
	
	static String imsi;  //用户标识
	static boolean isGetted=false;
	// CrashHandler实例
	private static CrashHandler INSTANCE = new CrashHandler();

	/**
	 * Pending log entries, each "type#message,t#MMddHHmmss". addEvent appends at the end,
	 * insertEvent inserts at the front, and doLog removes from the front. The synchronized wrapper
	 * makes single calls atomic; saveLogs still locks it to iterate.
	 */
	static List<String> msgs = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Recent "d" entries kept apart from msgs; doLog attaches them only when the batch text
	 * contains "sendCardError", and clears them on every upload either way.
	 */
	static List<String> msgs_debug = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Lets only one doLog thread run at a time: doLog sets it before starting the thread, and the
	 * thread clears it as its last step.
	 */
	static boolean loggerStarted=false;
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that first loads this class, and that thread needs a Looper. Message 0 starts an upload,
	 * message 1 asks the server for the log switch, and any other what is ignored.
	 */
	static Handler logHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:doLog();break;
			case 1:setLogState();break;
			}
		}
	};
	
	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Unlike init, this does not install the crash handler; it only swaps the context and channel
	 * and loads persisted entries into msgs.
	 */
	public static void setContext(Context context,int channelId) {
		mContext = context;
		mchannelId = channelId;
		readLogs();
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		mContext = context;
		// The previous default handler is kept before being replaced so uncaughtException can
		// still hand a null throwable to it.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		// readLogs reads preferences through mContext, so the context must be stored before this
		// call.
		readLogs();
		setLogState();
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, which goes to the default
		// handler when there is one. Otherwise the process is killed after an 8000 ms wait.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			try {
				// Anything still running, such as an upload thread, has this long before
				// killProcess ends the process.
				Thread.sleep(8000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		// collectDeviceInfo fills infos first because saveCrashInfo2File reads it to build the
		// report header.
		collectDeviceInfo(mContext);
		saveCrashInfo2File(ex);
		return true;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {
		// A NameNotFoundException is swallowed, so infos can stay empty and the report then holds
		// only the stack traces; a null versionName is stored as the text "null".
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				infos.put("versionName", versionName);
				infos.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * 将错误信息加入日志并保存
	 * 
	 * @param ex
	 * @return 总是返回null
	 */
	private String saveCrashInfo2File(Throwable ex) {

		StringBuffer sb = new StringBuffer();
		for (Map.Entry<String, String> entry : infos.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Pairs are appended with no separator and in HashMap order, e.g. versionName 1.2 and
			// versionCode 7 can give "versionName=1.2versionCode=7".
			sb.append(key + "=" + value);
		}

		// The throwable and then each cause down the chain are printed into one string writer,
		// whose text is appended after the version fields.
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		
		//紧急日志添加
		addEvent(m_uid,sb.toString(), "e");
		// The crash text was just queued by addEvent as type "e", which is kept even when logging
		// is off and requests a flush; saving now lets readLogs resend it on the next start if the
		// upload never finishes.
		saveLogs();
		return null;
	}

	/**
	 * Check-then-set on loggerStarted: a call made while an upload thread is running returns at
	 * once, leaving the entries for the next flush.
	 */
	private static void doLog(){
		if(!loggerStarted){
			loggerStarted = true;
		}else{
			return;
		}
		new Thread(){
			@Override
			public void run() {
				StringBuffer buf = new StringBuffer();
				String ttid=m_uid;
				// A uid that is null, empty or "0" counts as unknown; the batch is then tagged
				// with the device key in the form i[key] from getImsi.
				if(m_uid==null || m_uid.equals("")||m_uid.equals("0")){
					ttid=getImsi(mContext);
				}
				// Batch layout is "u#<uid>##ch#<channel>##" followed by each entry and "##"; uid
				// 42, channel 3 and one entry "e#boom,t#<time>" give
				// "u#42##ch#3##e#boom,t#<time>##".
				buf.append("u#"+ttid+"##");
				buf.append("ch#"+mchannelId+"##");
				// tcount snapshots the queue size so the later removal takes away at most this
				// many entries; the size check inside the loop covers the list shrinking
				// meanwhile.
				int tcount = msgs.size();
				for(int i=0;i<tcount;i++){
					if(i<msgs.size()){
						buf.append(msgs.get(i)+"##");
					}
				}
				synchronized (msgs_debug) {
				if(buf.toString().indexOf("sendCardError") != -1){
					for(int i=0;i<msgs_debug.size();i++){
						buf.append(msgs_debug.get(i)+"##");
					}
					
				}
				msgs_debug.clear();
				}
				String info = buf.toString();
				
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("log", info);
		        String url = "http://logs.example/clientddz.php";
		        // submitPostData returns "-1" on any failure. A failed first attempt is retried up
		        // to three times, each after a 5000 ms sleep, so a failing upload keeps
		        // loggerStarted set for at least 15 s plus connect waits.
		        String strResult = submitPostData(url, params, "utf-8");
		        boolean sendSuccess = false;
		        if (strResult.equals("-1")) {
		        	for (int c = 0; c < 3; c++) {
		        		try {
		        			Thread.sleep(5000);
		        		} catch (InterruptedException e) {
		        			e.printStackTrace();
		        		}
		        		strResult = submitPostData(url, params, "utf-8");
		        		if (!strResult.equals("-1")) {
		        			sendSuccess = true;
		        			break;
		        		}
		        	}
		        } else {
		        	sendSuccess = true;
		        }
		        
		        
		        if (sendSuccess) {
		        	// On success the first tcount entries are removed from the front, stopping
		        	// early if the list empties.
		        	for(int i=0;i<tcount && msgs.size()>0;i++){
		        		msgs.remove(0);
					}
		        }
		        if (!sendSuccess) {
		             // On failure nothing is removed and an error entry goes to the front; if that
		             // brings msgs to 30 it posts another flush, but doLog returns at once while
		             // loggerStarted is still set.
		             insertEvent("connect error or timeout","e");
		        }
				saveLogs();
				
				// Cleared only after saveLogs, so the next flush can start only once this batch
				// state is saved.
				loggerStarted = false;
			}
			
		}.start();
	}
	

	 /**
     * 拼接生url所需的请求参数
     * @param params
     * @param encode:传递参数的编码
     * @return
     */
    public static StringBuffer getRequestData(Map<String, String> params, String encode){    
        // Builds key=value pairs joined by '&' with values URL-encoded in the given charset, e.g.
        // {log: "a b"} gives "log=a+b". With an empty map deleteCharAt(-1) throws; the catch
        // prints it and an empty buffer is returned. An unknown charset name is caught the same
        // way, leaving whatever was appended before the failure.
        StringBuffer stringBuffer = new StringBuffer();        //存储封装好的请求体信息
        
        try
        {
            for(Map.Entry<String, String> entry : params.entrySet())
            {
                stringBuffer.append(entry.getKey())
                        .append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }    
            stringBuffer.deleteCharAt(stringBuffer.length() -  1);    //删除最后的一个"&"
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return stringBuffer;
    }   
    
    
    /**
     * 处理服务器的响应结果（将输入流转化成字符串）
     * @param inputStream    服务器的响应输入流
     */
    public static String dealResponseResult(InputStream inputStream) {
        // Reads the stream to its end in 1024-byte chunks and decodes all bytes with the platform
        // default charset; an IOException stops reading, and the bytes read so far are still
        // returned.
        String resultData = null;      //存储处理结果
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        resultData =new String(byteArrayOutputStream.toByteArray());    
        return resultData;
    }
    
    
    public static String submitPostData(String strUrlPath, Map<String, String> params, String encode) {    
        // The body is built before connecting; with the ASCII keys used in this class and
        // URL-encoded values it is plain ASCII, so data.length is the exact Content-Length.
        byte[] data = getRequestData(params, encode).toString().getBytes();//获得请求体
        HttpURLConnection httpURLConnection = null;
        // Failure marker: only an HTTP 200 replaces it with the response body, so callers compare
        // the result against "-1".
        String strRet = "-1";
        try {
            URL url = new URL(strUrlPath);
            httpURLConnection = (HttpURLConnection)url.openConnection();
            httpURLConnection.setConnectTimeout(5 * 1000);
            httpURLConnection.setDoInput(true);                  //打开输入流，以便从服务器获取数据
            httpURLConnection.setDoOutput(true);                 //打开输出流，以便向服务器提交数据
            httpURLConnection.setRequestMethod("POST");          //设置以Post方式提交数据
            httpURLConnection.setUseCaches(false);               //使用Post方式不能使用缓存
            //设置请求体的类型是文本类型
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            //设置请求体的长度
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
            //获得输出流，向服务器写入数据
            OutputStream outputStream = httpURLConnection.getOutputStream();
            outputStream.write(data);
            outputStream.close();
            
            int responseCode = httpURLConnection.getResponseCode();
            if(responseCode == HttpURLConnection.HTTP_OK) {
                //获得输入流，从服务器端获得数据
                InputStream inptStream = httpURLConnection.getInputStream();
                // Returning here still runs the finally block, which disconnects after the body
                // has been read.
                return dealResponseResult(inptStream);                     //处理服务器的响应结果
            } else
            	strRet = "-1";
        } catch (IOException e) {
        	strRet = "-1";
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return strRet;
    }
	/**
	 * Static synchronized, so it shares the class lock with addEvent. Entries go to the front of
	 * msgs, and a flush is requested once the queue holds 30 or more.
	 */
	public static synchronized void insertEvent(String msg,String type){
		Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
		String stime = formatter.format(curDate); 
		msgs.add(0,type+"#"+msg+",t#"+stime);
		if(msgs.size()>=30){
			logHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Returns dalvikPrivateDirty, in kB, of the first running process whose name starts with the
	 * package prefix, or 0 when none matches.
	 */
	private static int getMemorySize() {
		int memorySize=0;
		ActivityManager mActivityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = mActivityManager
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
			int pid = runningAppProcessInfo.pid;// pid
			if(runningAppProcessInfo.processName.startsWith("com.ixnonex.strugglelandlord")){
				int[] myMempid = new int[] { pid };
				Debug.MemoryInfo[] memoryInfo = mActivityManager
						.getProcessMemoryInfo(myMempid);
				memorySize = memoryInfo[0].dalvikPrivateDirty;
				break;
			}
		}
		return memorySize;
	}
	/**
	 * Only the first two calls made while logging is closed start a request, counted by
	 * getLogStateCount; once logOpened is true, calls return at once.
	 */
	public static void setLogState(){
		if(!logOpened){
			if(getLogStateCount<2){
				getLogStateCount++;
			}else{
				return;
			}
		}else{
			return;
		}
		new Thread(){
			@Override
			public void run() {
		        Map<String, String> params = new HashMap<String, String>();
		        params.put("open", "c");
		        String url = "http://logs.example/clientddz.php";
		        // logOpened becomes true only when the server body is exactly "1"; any other
		        // reply, including the "-1" failure marker, leaves it false.
		        logOpened = submitPostData(url, params, "utf-8").equals("1");
			}
		}.start();
	}
	public static String getRandomUid(){
		// The uid is cached under "Ruid". When empty it is fetched with a blocking GET on the
		// calling thread, so this must not run on the main thread, where Android rejects network
		// access.
		SharedPreferences share = mContext.getSharedPreferences("sgandlogs", 0);
		String r_uid = share.getString("Ruid", "");
		if(r_uid.equals("")){
            try {
				String urlDate="http://sdk.example/random.php";
				URL url = new URL(urlDate);
				try {
					HttpURLConnection conn = (HttpURLConnection) url.openConnection(); 
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(
							is));
					StringBuffer sb = new StringBuffer();
					String line=null;
					while ((line=br.readLine())!=null) {
						sb.append(line);
				 	}
					r_uid = sb.toString();
					br.close();
					conn.disconnect();
		
			} catch (IOException e) {
				e.printStackTrace();

			}
			} catch (MalformedURLException e) {
					e.printStackTrace();
			}
		}
		// Whatever r_uid holds is stored, including "" after a failed fetch, so the next call
		// tries the network again.
		SharedPreferences.Editor editor = share.edit();
		editor.putString("Ruid",r_uid);
		editor.commit();
		return r_uid;
	}
	public static void setUid(String uid){
		// A change of uid posts a flush request so queued entries are sent; setting the same uid
		// again only repeats the assignment.
		if(m_uid != null && !uid.equals(m_uid)){
			logHandler.sendEmptyMessage(0);
		}
		m_uid = uid;
	}

	/**
	 * Type rules: "opendebug" only switches debug info on for the rest of the process; "e" and "c"
	 * are always queued; any other type is dropped while logOpened is false. While it is false
	 * each call also posts message 1 to ask the server again.
	 */
	public static synchronized void addEvent(String uid,String msg,String type){
		if(type.equals("opendebug")){
			openDebugInfo=true;
			return;
		}
		if(!logOpened){
			logHandler.sendEmptyMessage(1);
		}
		if(!logOpened&&!type.equals("e") && !type.equals("c")){
			return;
		}
        
		if(type.equals("d")){
        	// Removing one entry whenever the size is above 20 before adding keeps msgs_debug at
        	// no more than 21 entries.
        	if(msgs_debug.size()>20){
        		msgs_debug.remove(msgs_debug.size()-1);
        	}
        	Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
    		String stime = formatter.format(curDate);
    		msgs_debug.add(type+"#"+msg+",t#"+stime);
        }
        // Debug entries reach msgs only when debug info is on; every other type that got this far
        // is queued.
        if(!(!openDebugInfo &&type.equals("d"))){
	        Date curDate =  new Date(System.currentTimeMillis());//获取当前时间
			String stime = formatter.format(curDate);
			if(type.equals("m")){
				int m=getMemorySize();
				// For type "m" the memory reading is appended, e.g. "load" with 2048 becomes
				// "load_2048".
				msg=msg+"_"+m;
			}
			msgs.add(type+"#"+msg+",t#"+stime);
			
			// With debug info on or type "c" every entry requests a flush; otherwise a flush waits
			// for 15 queued entries unless the type is "e". E.g. with debug off and logging open,
			// the fifteenth queued entry triggers doLog.
			int limits = (openDebugInfo || type.equals("c"))?1:15;
			if(msgs.size()>=limits || type.equals("e") || type.equals("c")){
				logHandler.sendEmptyMessage(0);
			}
        }
	}
	public static boolean hasLogs(){
		return msgs.size()>0;
	}
	public static void saveLogs(){
		// Writes the uid, the count as "scount" and each entry as info0, info1 and so on, under
		// the msgs lock so the count matches the entries written. Keys from an older, longer save
		// stay in place, but readLogs reads only scount of them.
		SharedPreferences share = mContext.getSharedPreferences("sgandlogs", 0);
		SharedPreferences.Editor editor = share.edit();
		editor.putString("uid", m_uid==null?"":m_uid);
		synchronized (msgs) {
		editor.putInt("scount", msgs.size());
		for(int i=0;i<msgs.size();i++){
			editor.putString("info"+i, msgs.get(i));
		}
		}
		editor.commit();
	}
	public static String getImsi(Context ctx){
		// Each call refreshes the static imsi and returns the device key wrapped as i[key]; getUid
		// below returns the key unwrapped.
		imsi = DeviceId.getUniqueKey(ctx);
		return "i["+imsi+"]";
	}
	public static String getUid(Context ctx){
		if(m_uid!=null && !m_uid.equals("") && !m_uid.equals("0")){
			return m_uid;
		}else{
			return DeviceId.getUniqueKey(ctx);
		}
	}
	public static void readLogs(){
		SharedPreferences share = mContext.getSharedPreferences("sgandlogs", 0);
		// With nothing stored the uid reads as "0", which doLog and getUid treat as unknown.
		m_uid = share.getString("uid", "0");
		int count = share.getInt("scount", 0);
		// Stored entries are appended to whatever msgs already holds, so a second call, as from
		// setContext after init, adds them again.
		for(int i=0;i<count;i++){
			String str = share.getString("info"+i, "");
			msgs.add(str);
		}
		if(count>0){
			// A backlog left from an earlier run requests an upload right away.
			logHandler.sendEmptyMessage(0);
		}
	}
}
