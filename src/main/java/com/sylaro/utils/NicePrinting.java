/*
 * Writes an exception to the Android log at a chosen level. It either writes one line per stack
 * frame as "class.method ( file:line)" or writes a single "desc: message" line. The two-argument
 * overload uses Warn.
 */
package com.sylaro.utils;

import android.util.Log;

public class NicePrinting {
	
	public enum LogType {Warn,Error,Info,Debug};
	public static void printStackTraceToLog(String TAG, Exception e, LogType type)
	{
		// Only the frames of e itself are logged, not its message or its causes.
		for (StackTraceElement ste : e.getStackTrace())
		{
			String exceptionMsg = ste.getClassName() + "." + ste.getMethodName() + " ( " + ste.getFileName() + ":" + ste.getLineNumber() + ")";
			switch (type) {
			case Warn:
				Log.w(TAG, exceptionMsg);
				break;
			case Error:
				Log.e(TAG, exceptionMsg);
				break;
			case Info:
				Log.i(TAG, exceptionMsg);
				break;
			case Debug:
				Log.d(TAG, exceptionMsg);
				break;
			default:
				Log.i(TAG, exceptionMsg);
				break;
			}
		}
	}
	
	public static void printStackTraceToLog(String TAG, Exception e)
	{
		printStackTraceToLog(TAG, e, LogType.Warn);
	}
	
	public static void printExceptionToLog(String TAG, Exception e, String desc, LogType type)
	{
		// If getMessage returns null, string concatenation writes the word "null" after the
		// description.
		String exceptionMsg = desc + ": " + e.getMessage();
		switch (type) {
		case Warn:
			Log.w(TAG, exceptionMsg);
			break;
		case Error:
			Log.e(TAG, exceptionMsg);
			break;
		case Info:
			Log.i(TAG, exceptionMsg);
			break;
		case Debug:
			Log.d(TAG, exceptionMsg);
			break;
		default:
			Log.e(TAG, exceptionMsg);
			break;
		}
	}

}
