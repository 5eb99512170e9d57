// Stand-in for the Wocheng proxy library: reports the JVM's HTTP proxy settings.
package tv.wocheng.proxylib;

public class ProxyLib {

	public static boolean isProxyEnv() {
		return System.getProperty("http.proxyHost") != null;
	}

	public static String toStaticString() {
		return "proxy " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort");
	}
}
