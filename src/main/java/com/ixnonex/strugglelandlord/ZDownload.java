/*
 * Downloads queued files over HTTP on one background thread and keeps a record of pending work in
 * preferences. loadImage adds a [url, directory] pair to the synchronized list and writes the same
 * pair to the "imageload" preferences, keyed by URL. The worker thread saves each body to a file
 * named after the URL's last path segment and renames it with a "c_" prefix. Only after that
 * rename is the preference record deleted, so anything unfinished is queued again by getSp the
 * next time setDownLoadListenerr runs. setContext must come before setDownLoadListenerr, which
 * must come before loadImage, because the preferences editor is created there.
 */
package com.ixnonex.strugglelandlord;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ZDownload {
	private static Context context;
	private static DownLoadListener mdownLoadListenerr;
	private static ZDownload instance = null;
	private static File dir;
	private String name;
	private boolean is_load = false;
	private long lastLoadTime;
	/**
	 * Starts as "/mnt/sdcard" and is replaced by the app's files directory the first time
	 * downLoadFile runs; installAppByAppId builds its path from whatever value it holds at that
	 * moment.
	 */
	private static String filePath = "/mnt/sdcard";
	private InputStream is;
	private RandomAccessFile raFile;
	private File file2;
	int recLen = 0;
	private SharedPreferences spf;
	private SharedPreferences.Editor editor;
	private Thread loadThread;
	/**
	 * Pending [url, directory] pairs; synchronized because loadImage adds from the caller's thread
	 * while the worker reads and removes by index.
	 */
	private List<String[]> loadimages = Collections.synchronizedList(new ArrayList<String[]>());
	private ZDownload() {

	}

	/**
	 * Reads the preferences through the context from setContext, clears loadThread and queues
	 * every stored record again through getSp; the listener is assigned only after that.
	 */
	public DownLoadListener setDownLoadListenerr(DownLoadListener Listenerr) {
		spf = context.getSharedPreferences("imageload", Context.MODE_PRIVATE);
		editor = spf.edit();
		loadThread = null;
		getSp();
		mdownLoadListenerr = Listenerr;
		return this.mdownLoadListenerr;
	}

	public void setContext(Context context) {
		ZDownload.context = context;
	}

	public static synchronized ZDownload getInstance() {
		if (instance == null) {
			instance = new ZDownload();
		}
		return instance;
	}

	public void ListSpf() {

	}

	/**
	 * Keyed by URL, so queuing the same URL twice keeps only the latest directory; commit writes
	 * synchronously.
	 */
	public void saveImage(final String url, final String path) {

		editor.putString(url, path);
		editor.commit();

	}

	// 读取未下载完的记录并重新加入下载队列
	public void getSp() {
		// The map is read as strings because every value in this preferences file is written by
		// saveImage as a string.
		Map<String, String> taskidMap = (Map<String, String>) spf.getAll();
		ArrayList<String[]> sp_loadimages = new ArrayList<String[]>();
		ArrayList<String> key = new ArrayList<String>();
		Iterator<Entry<String, String>> entries = taskidMap.entrySet()
				.iterator();
		while (entries.hasNext()) {
			Entry<String, String> entry = entries.next();
			key.add(entry.getKey());
		}
		for (int i = 0; i < key.size(); i++) {

			Log.i("key=" + key.get(i),
					"Value=" + spf.getString(key.get(i), ""));
			sp_loadimages.add(new String[] { key.get(i),
					spf.getString(key.get(i), "") });

		}
		Log.i("总共有多少没下载完", sp_loadimages.size() + "");

		// Each stored record goes back through loadImage, which rewrites the same preference entry
		// and starts the worker if it is not running.
		if (sp_loadimages.size() > 0) {

			for (int i = 0; i < sp_loadimages.size(); i++) {
				loadImage(sp_loadimages.get(i)[0], sp_loadimages.get(i)[1],
						true);
			}
		}

	}

	public synchronized void delSp(String url, String path) {
		editor.remove(url);
		editor.commit();

	}

	// 处理添加下载
	private void startDownLoad() {
		// 如果下载线程没有开启，开启下载线程
		if (loadThread == null) {
			// Polls the queue in a loop; while the queue is empty the thread keeps checking until
			// 60 seconds have passed since the last loadImage.
			loadThread = new Thread() {
				public void run() {
					while (true) {
						// 如果缓存队列有图片需要下载，那么就开启下载的死循环
						if (loadimages.size() > 0) {
							for (int i = 0; i < loadimages.size(); i++) {
								String[] imgInfo = loadimages.get(i);
								String url = imgInfo[0];
								String imagePath = imgInfo[1];
								HttpURLConnection connection = null;
								try {

									URL Url = new URL(url);
									name = url.substring(url.lastIndexOf("/") + 1);
									connection = (HttpURLConnection) Url
											.openConnection();
									// The connect timeout is in milliseconds, so 500 * 1000 means
									// 500 seconds.
									connection.setConnectTimeout(500 * 1000);
									is = connection
											.getInputStream();

									File imageDir = new File(imagePath);
									String[] chmodArgs = { "chmod", "755",
											imagePath };
									// The chmod process runs before mkdirs below, so on a first
									// download it targets a directory that may not exist yet; its
									// exit status is not awaited.
									Runtime.getRuntime().exec(chmodArgs);
									// 如果文件夹不存在就创建
									if (imageDir.exists()) {

									} else {

										imageDir.mkdirs();

									}
									if (imageDir.exists()) {
									} else {

										imageDir.mkdirs();
									}
									// 如果文件不存在就创建
									File file = new File(imagePath + "/" + name);
									if (file.exists()) {

									} else {
										file.createNewFile();

									}
									if (file.exists()) {
									} else {
										file.createNewFile();
									}

									// Load consumes the stream, reports the result and removes the
									// pair from the queue; the finally block disconnects once Load
									// returns.
									Load(connection, file, is, url, imagePath);
								} catch (IOException e) {
									e.printStackTrace();
									loadFailed(url, imagePath);
								} finally {
									if (connection != null) {
										connection.disconnect();
									}
								}
							}
							// 如果缓存队列没有图片需要下载，并且缓存队列从最后有添加为60秒后那么就关闭下载线程
						} else if (loadimages.size() == 0
								&& (System.currentTimeMillis() - lastLoadTime >= 60 * 1000)) {
							// Reached only with an empty queue and at least 60000 ms since the
							// last loadImage; clearing loadThread lets the next startDownLoad
							// create a fresh thread.
							loadThread = null;
							break;

						}
					}
				}
			};
			loadThread.start();
		}
	}

	/**
	 * replace is not read; the timestamp drives the worker's 60-second idle exit.
	 */
	public void loadImage(final String url, final String imagePath,
			boolean replace) {
		lastLoadTime = System.currentTimeMillis();
		loadimages.add(new String[] { url, imagePath });
		// 下载图片时按 【下载地址，路径】 添加到下载队列
		saveImage(url, imagePath);
		startDownLoad();
	}

	public void Load(HttpURLConnection connection, File file,
			InputStream image_is, String url, String imagePath) {

		try {

			FileOutputStream fileOutputStream = new FileOutputStream(file);
			byte[] load_image = new byte[1024];
			int i;
			// HttpURLConnection返回值小于400表示连接可用
			if (connection.getResponseCode() < 400) {
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				while ((i = image_is.read(load_image)) != -1) {
					fileOutputStream.write(load_image, 0, i);
				}

				Log.i("图片下载中", "在跑下载" + loadimages.size());
				if (mdownLoadListenerr != null) {
					mdownLoadListenerr.exit();
				}
				fileOutputStream.flush();
				fileOutputStream.close();
				// 下载完了就移除这个图片 【下载地址，路径】
				removeFromQueue(url, imagePath);
				if (file != null) {

					try {
						// 下载后的文件改名
						String name = url.substring(url.lastIndexOf("/") + 1);
						String newPath = imagePath + "/" + "c_" + name;
						File newFile = new File(newPath);
						file.renameTo(newFile);
						delSp(url, imagePath);

						Log.i("下载image完成" + loadimages.size(), "下载" + newPath);

					} catch (Exception e) {

					}
				}

			} else {
				loadFailed(url, imagePath);
			}

		} catch (FileNotFoundException e) {
			// This case is only printed, not passed to loadFailed, so the pair stays queued and is
			// tried again on the next pass.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			loadFailed(url, imagePath);
		}

	}

	// 从下载队列移除这个图片 【下载地址，路径】
	private void removeFromQueue(String url, String imagePath) {
		// Removes pairs that match in both URL and directory.
		for (int j = 0; j < loadimages.size(); j++) {
			if (loadimages.get(j)[0].equals(url)
					&& loadimages.get(j)[1].equals(imagePath)) {
				loadimages.remove(j);
			}
		}
	}

	// 下载失败：移出下载队列（记录留到下次启动再下），并回调失败
	private void loadFailed(String url, String imagePath) {
		// The preference record is kept, so getSp queues this URL again on the next
		// setDownLoadListenerr; the listener gets result code 0 with a message.
		removeFromQueue(url, imagePath);
		if (mdownLoadListenerr != null) {
			mdownLoadListenerr.downloadCallback(0, "网络出现故障，请稍后重新尝\n试或到应用市场下载最新版本");
		}
	}

	private void tip(String info) {
		if (mdownLoadListenerr != null) {
			mdownLoadListenerr.Downloadtip(info);
		}
	}

	/**
	 * httpUrl is not used; the method points filePath at the app files directory, ensures each
	 * directory level and an empty file exist, and returns that file.
	 */
	@SuppressLint("NewApi")
	protected File downLoadFile(String httpUrl, String fileName) {
		File fil = context.getFilesDir();
		filePath = fil.getAbsolutePath();
		tip(filePath);
		// Walks the path one segment at a time, e.g. "/a/b" splits into "", "a", "b" and yields
		// "/", "/a/", "/a/b/", creating and chmodding each level.
		String[] paths = filePath.split("/");
		String tpath = "";
		for (int i = 0; i < paths.length; i++) {
			tpath = tpath + paths[i] + "/";
			File tmpFile = new File(tpath);
			if (!tmpFile.exists()) {
				tmpFile.mkdir();
			}
			tmpFile.setWritable(true);
			tmpFile.setReadable(true);
			tip(tpath);
			String[] chmodArgs = { "chmod", "755", tpath };
			try {
				Runtime.getRuntime().exec(chmodArgs);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File tmpFile = new File(filePath);
		if (!tmpFile.exists()) {
			tmpFile.mkdir();
		}
		String[] chmodArgs = { "chmod", "644", filePath + "/" + fileName };
		try {
			Runtime.getRuntime().exec(chmodArgs);
		} catch (IOException e) {
			e.printStackTrace();
		}
		File file = new File(filePath + "/" + fileName);
		tip(filePath + "/" + fileName);
		if (file.exists()) {
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	@SuppressLint("SdCardPath")
	public File downLoadFile(String httpUrl, String fileName, long totalbits) {
		return downLoadFile(httpUrl, fileName);
	}

	/**
	 * Size comes from available() on a fresh stream; returns 0 when the file can't be opened.
	 */
	public int getSize(File dir) {
		int size = 0;
		try {
			FileInputStream in = new FileInputStream(dir);
			size = in.available();
			in.close();
			Log.i("大小为", size + "");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}

	// 删除文件方法
	public static void delete() {
		if (dir != null && dir.exists()) {
			dir.delete();
		}
	}

	/**
	 * 停止下载
	 */
	public void stop() {
		try {
			is_load = false;
			if (is != null) {
				is.close();
			}
			if (raFile != null) {
				raFile.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Depends on filePath already pointing where downLoadFile placed the file;
	 * FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, and the listener's exit runs
	 * whether or not the file existed.
	 */
	public static void installAppByAppId(Context ctx, String fileName) {
		File file = new File(filePath + "/" + fileName);
		String[] chmodArgs = { "chmod", "644", filePath + "/" + fileName };
		try {
			Runtime.getRuntime().exec(chmodArgs);
			getInstance().tip("Install>>>>>" + filePath + "/" + fileName);
			if (file.exists()) {
				getInstance().tip("Install>>>>>22222222");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file),
						"application/vnd.android.package-archive");
				ctx.startActivity(intent);
			}
			if (mdownLoadListenerr != null) {
				mdownLoadListenerr.exit();
			}
		} catch (IOException e) {
			e.printStackTrace();
			getInstance().tip("Install>>>>>" + e.toString());
		}
	}

	/**
	 * getLaunchIntentForPackage returns null for a package with no launcher activity; any
	 * exception from starting it is swallowed.
	 */
	public void startAPP(Context context, String appPackageName) {
		try {
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(appPackageName);
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

}
