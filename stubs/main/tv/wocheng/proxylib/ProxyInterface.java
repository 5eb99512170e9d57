// Stand-in for the Wocheng proxy library's listener: told when the proxy settings are known.
package tv.wocheng.proxylib;

public interface ProxyInterface {
	void onGetProxyDone();
}
