/*
 * Wraps five android.util.Log levels behind the compile-time constant LOG; because LOG is false,
 * every call returns without logging anything.
 */
package com.zentetor.sns.helper;

import android.util.Log;

public class Dlog {
	static	final boolean LOG = false;
	public static void i(String tag,String string) {
	    if (LOG) Log.i(tag,string);
	}
	public static void e(String tag,String string) {
	    if (LOG) Log.e(tag,string);
	}
	public static void d(String tag,String string) {
	    if (LOG) Log.d(tag,string);
	}
	public static void v(String tag,String string) {
	    if (LOG) Log.v(tag,string);
	}
	public static void w(String tag,String string) {
	    if (LOG) Log.w(tag,string);
	}
}
