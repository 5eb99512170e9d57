/*
 * Holds two mutable static settings: a fixed socket address and a connect timeout.
 */
package com.ixnonex.android.http;

import java.net.InetSocketAddress;

public class Utils {
	
	public static InetSocketAddress socksaddr = new InetSocketAddress("203.0.113.10", 8087);
	
	public static int connectTimeout = 10000;
}
