/*
 * Provides logging entry points that ignore their tag, message and throwable and return the same
 * constant, so logging calls across the app produce no output.
 */
package com.ellano.wecharge.utils;

//日志输出已关闭，各方法不输出任何内容，直接返回 6
public class LogUtils {

	public static int verbose(String tag, String msg) {
		return 6;
	}
	
	public static int debug(String tag, String msg) {
		return 6;
	}
	
	public static int info(String tag, String msg) {
		return 6;
	}

	public static int logMessage(String msg) {
		return 6;
	}

	public static int warn(String tag, String msg) {
		return 6;
	}
	
	/**
	 * The Throwable is ignored too, so no stack trace is printed.
	 */
	public static int warnWithCause(String tag, String msg, Throwable tr) {
		return 6;
	}
	
	public static int error(String tag, String msg) {
		return 6;
	}
	
	public static int errorWithCause(String tag, String msg, Throwable tr) {
		return 6;
	}
	
}
