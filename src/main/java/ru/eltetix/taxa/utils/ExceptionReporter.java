/*
 * Holds the context strings that the crash handler writes into its report. The handler is
 * installed when this class is first initialized, chained to whatever default handler was set at
 * that moment.
 */
package ru.eltetix.taxa.utils;

import android.os.Environment;

public class ExceptionReporter {

	static {
		// Reports go to a TaxaErrorReports folder on external storage.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/TaxaErrorReports", Thread.getDefaultUncaughtExceptionHandler()));
	}

	private static String lastActivity = null;
	private static String lastAction = null;
	private static String state = null;

	public static void setLastActivity(String activityName) {
		lastActivity = activityName;
	}

	public static String getLastActivity() {
		return lastActivity;
	}

	public static void setLastAction(String actionName) {
		lastAction = actionName;
	}

	public static String getLastAction() {
		return lastAction;
	}

	public static void setState(String stateString) {
		state = stateString;
	}

	public static String getState() {
		return state;
	}

}
