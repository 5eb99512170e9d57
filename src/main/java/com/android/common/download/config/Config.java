/*
 * Holds a single public static string prefix, with no behavior of its own.
 */
package com.android.common.download.config;

public class Config {

    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static  String prefix = "com.ixnonex.strugglelandlord";
}
