/*
 * HTTP client helpers for the billing SDK, held largely in static state. getInstance creates the
 * single instance and loads an SSLContext from a bundled keystore, and configureConnection applies
 * that context to every HTTPS request. obtainBootAddress fetches a base URL over plain GET and
 * stores it in getAllHttp for postAllAddress to use. post reads its base URL from resultHttp,
 * which must be set by other code first. The request methods report failures as marker strings
 * ("ERROR", "UNCONNECT" or "") rather than throwing.
 */
package com.welmerio.sdk.billing.utils.net;

import android.text.TextUtils;
import android.util.Log;

import com.welmerio.sdk.billing.utils.GlobalData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ConnectPost {
	/**
	 * Base URL for post; while it is null, post fails inside its try and returns "ERROR".
	 */
	public static String resultHttp = null;
	/**
	 * Filled by obtainBootAddress. If it is still null, postAllAddress builds a URL starting with
	 * "null" that cannot be parsed, and returns "ERROR".
	 */
	public static String getAllHttp = null;
	public static String BootAddress = "http://127.0.0.1:8070/Interface.mfg?Cmd=IGetValue&Key=BIMS_GAME_BOOT";
	public static String clientVersion = "0";
	public static String clientDownload = "";
	public static String clientMd5 = "";
	public static int clientFreq = 60;
	public static String authHttp = "http://203.0.113.54:8080/order-api/queryPrice";
	private static ConnectPost instance = null;
	private static SSLContext sslContext;
	/**
	 * Builds the instance and SSL context on the first call only. If the first keystore load
	 * fails, it is tried once more; a second failure leaves sslContext null, so connections keep
	 * the platform default socket factory.
	 */
	public static ConnectPost getInstance() {
		if (instance == null) {
			instance = new ConnectPost();
			sslContext = initSSLContext();
			if (sslContext == null) {
				sslContext = initSSLContext();
			}
		}
		return instance;
	}

	/**
	 * Sends sequenceId as a URL-encoded query parameter over HTTPS. Returns the whole body on
	 * status 200, "UNCONNECT" on another status, or "ERROR" on any exception. Example: a base
	 * without a trailing "?" gets one appended before "sequenceId=42".
	 */
	public String post(String sequenceId) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("sequenceId", sequenceId));
		String str = "ERROR";
		HttpsURLConnection connction = null;
		try {
			String strParam = URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);
			String baseUrl = resultHttp;
			if(!baseUrl.endsWith("?")){
				baseUrl += "?";
			}
			URL url = new URL(baseUrl + strParam);
			// The cast throws ClassCastException for a non-HTTPS URL, and the catch turns that
			// into "ERROR".
			connction = (HttpsURLConnection) url.openConnection();
			configureConnection(connction);
			connction.connect();
			int resCode = connction.getResponseCode();
			InputStream in = connction.getInputStream();
			if (resCode == HttpURLConnection.HTTP_OK) {
				// Copies the stream in 10000-byte chunks; toString decodes the bytes with the
				// platform default charset.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] by = new byte[10000];
				int len;
				while ((len = in.read(by)) != -1) {
					out.write(by, 0, len);
				}
				str = out.toString();
			} else {
				str = "UNCONNECT";
			}
		} catch (Exception e) {
			str = "ERROR";
		} finally {
			if (connction != null) {
				connction.disconnect();
			}
		}
		return str;
	}

	/**
	 * 发送Get
	 */
	public String executeGet(String path) {
		// 建立HTTP Get请求
		int timeoutConnection = 15000;
		// executeGet allows 15 seconds to connect and 10 seconds between reads. It returns the
		// body decoded as UTF-8 on 200, "UNCONNECT" on another status, "" on a null response and
		// "ERROR" when the request throws.
		int timeoutSocket = 10000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpGet httpGetRequest = new HttpGet(path);
		// A new client is created per call, and the finally block shuts down its connection
		// manager so no pooled connection outlives the call.
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		String strResult = "ERROR";
		try {
			// 发出HTTP GET请求
			HttpResponse httpResponse = httpclient.execute(httpGetRequest);
			if (httpResponse != null) {
				// 取出响应字符串
				int nCode = httpResponse.getStatusLine().getStatusCode();
				if (nCode == HttpURLConnection.HTTP_OK) {
					strResult = EntityUtils.toString(
							httpResponse.getEntity(), "utf-8");
				} else {
					strResult = "UNCONNECT";
					Log.e("ConnectPost", "Get(): state: " + nCode);
				}
			} else {
				strResult = "";
			}
		} catch (Exception e) {
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e2) {
				Log.e("ConnectPost", "Exception when close httpClient,e:"+e2.toString());
			}
		}
		return strResult;
	}

	/**
	 * 发送Post
	 */
	public String postAllAddress(String sequenceId) {
		// postAllAddress sends its argument as the "type" query parameter to getAllHttp and maps
		// the outcome like post: the body on 200, "UNCONNECT" on another status, "ERROR" on
		// exceptions. Unlike post, it always inserts the "?" itself.
		String str = "ERROR";
		HttpsURLConnection connction = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("type", sequenceId));
			String strParam = URLEncodedUtils.format(nameValuePairs, HTTP.UTF_8);
			URL url = new URL(getAllHttp + "?" + strParam);
			Log.i("ConnectPost", "all address url:"+url);
			connction = (HttpsURLConnection) url.openConnection();
			configureConnection(connction);
			connction.connect();
			int resCode = connction.getResponseCode();
			InputStream in = connction.getInputStream();
			Log.i("ConnectPost", "code:"+resCode);
			if (resCode == HttpURLConnection.HTTP_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] by = new byte[10000];
				int len;
				while ((len = in.read(by)) != -1) {
					out.write(by, 0, len);
				}
				str = out.toString();
			} else {
				str = "UNCONNECT";
			}
		} catch (Exception e) {
			str = "ERROR";
		} finally {
			if (connction != null) {
				connction.disconnect();
			}
		}
		return str;
	}


	/**
	 * Applies the shared SSL context when one loaded, then sets fixed headers, 10-second connect
	 * and read timeouts and the POST method. No body is ever written, so callers carry their data
	 * in the query string. A ProtocolException from setRequestMethod is ignored, which leaves the
	 * default method in place.
	 */
	private static void configureConnection(HttpsURLConnection httpsUrlConnection) {
		Log.i("ConnectPost", "start initConnect:"+sslContext);
		if (sslContext != null) {
			httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
		}
		httpsUrlConnection.setHostnameVerifier(new TrustAnyHostnameVerifier());
		httpsUrlConnection.setDoInput(true);
		httpsUrlConnection.setDoOutput(true);
		httpsUrlConnection.setRequestProperty("Accept", "*/*");
		httpsUrlConnection.setRequestProperty("Pragma", "No-cache");
		httpsUrlConnection.setRequestProperty("Cache-Control", "no-cache");
		httpsUrlConnection.setRequestProperty("connection", "keep-alive");
		httpsUrlConnection.setRequestProperty("accept-charset", "utf-8");
		httpsUrlConnection.setRequestProperty("Content-Type", "text/xml");
		try {
			httpsUrlConnection.setConnectTimeout(10000);
			httpsUrlConnection.setReadTimeout(10000);
			httpsUrlConnection.setRequestMethod("POST");
		} catch (ProtocolException e) {

		}

		httpsUrlConnection.setRequestProperty("Charset", "utf-8");
		httpsUrlConnection.setRequestProperty("connection", "keep-alive");
	}

	/**
	 * Loads the bundled keystore asset into both a key store and a trust store and builds a TLS
	 * context from their managers. Any failure returns null instead of throwing. Needs
	 * GlobalData.mContext to open the asset.
	 */
	public static SSLContext initSSLContext() {
		SSLContext context = null;
		InputStream keyInput = null;
		try {
			Log.i("ConnectPost", "start initsslcontext");
			context = SSLContext.getInstance("TLS");
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
			Log.i("ConnectPost", "middle1 initsslcontext");
			KeyStore kks = KeyStore.getInstance("BKS");
			KeyStore tks = KeyStore.getInstance("BKS");
			Log.i("ConnectPost", "middle2 initsslcontext");
			keyInput = GlobalData.mContext.getAssets().open("server_trust.keystore");
			kks.load(keyInput, "KEYSTORE_PASSWORD".toCharArray());
			keyInput.reset();
			tks.load(keyInput, "KEYSTORE_PASSWORD".toCharArray());
			keyInput.close();
			Log.i("ConnectPost", "middle3 initsslcontext");
			kmf.init(kks, "KEYSTORE_PASSWORD".toCharArray());
			tmf.init(tks);
			Log.i("ConnectPost", "middle4 initsslcontext");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			Log.i("ConnectPost", "end initsslcontext");
		} catch (Exception e) {
			context = null;
			Log.i("ConnectPost", "init sslcontext error");
		} finally {
			if (keyInput != null) {
				try {
					keyInput.close();
				} catch (Exception e) {
				}
			}
		}
		return context;
	}

	/**
	 * Stores the boot reply in getAllHttp only when it is non-empty. getResponse returns "" on
	 * every failure, so false means no address was obtained and getAllHttp keeps its previous
	 * value.
	 */
	public boolean obtainBootAddress() {
		boolean isSuccess = false;
		String bAddress = getResponse(BootAddress);
		Log.d("ConnectPost", "GAME BOOT:"+bAddress);
		if (!TextUtils.equals(bAddress, "")) {
			isSuccess = true;
			getAllHttp = bAddress;
		} else {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Plain GET with a 10-second connect timeout and a 20-second read timeout. It returns the body
	 * on 200 and "" in every other case, including exceptions, so callers only need an emptiness
	 * check. Without a charset argument, EntityUtils uses the entity's declared charset or the
	 * library default.
	 */
	@SuppressWarnings("deprecation")
	public String getResponse(String path) {
		String strResult = "";
		int timeoutConnection = 10000;
		int timeoutSocket = 20000;
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		HttpGet httpGetRequest = new HttpGet(path);
		HttpClient httpclient = new DefaultHttpClient(httpParameters);

		try {
			// 发出HTTP GET请求
			HttpResponse httpResponse = httpclient.execute(httpGetRequest);
			if (httpResponse != null) {

				// 取出响应字符串
				int nCode = httpResponse.getStatusLine().getStatusCode();
				Log.i("ConnectPost", "getResponse url:"+path+",getStatusCode:"+nCode);
				if (nCode == HttpURLConnection.HTTP_OK) {
					strResult = EntityUtils.toString(httpResponse.getEntity());
				} else {
					Log.e("ConnectPost", "Get(): state: " + nCode);
				}
			} else {
				strResult = "";
			}
		} catch (Exception e) {
			Log.e("ConnectPost", "getResponse occur exception:" + e.toString());
		} finally {
			try {
				httpclient.getConnectionManager().shutdown();
			} catch (Exception e2) {
				Log.e("ConnectPost", "Exception when close httpClient,e:"+e2.toString());
			}
		}
		return strResult;
	}

	public static class TrustAnyHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}
}
