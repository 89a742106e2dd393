/*
 * Writes a text report for each uncaught exception, then passes the exception on to the handler it
 * replaced. The report holds the exception's class, message, thread and stack trace, plus the last
 * activity, action and state kept by ExceptionReporter. It is appended to a file in the given
 * directory, named by the current short date, so every crash on the same day goes into one file.
 * Failures while reporting are printed and swallowed.
 */
package ru.eltetix.taxa.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class ExceptionHandler implements UncaughtExceptionHandler {

	/**
	 * The handler installed before this one; when null, nothing runs after the report.
	 */
	private UncaughtExceptionHandler nextHandler = null;

	private String path = null;

	public ExceptionHandler(String path, UncaughtExceptionHandler nextHandler) {
		this.path = path;
		this.nextHandler = nextHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// short date formats may contain '/', which is not allowed in a file name
			String timestamp = SimpleDateFormat.getDateInstance(DateFormat.SHORT)
					.format(Calendar.getInstance().getTime()).replace('/', '-');

			final Writer report = new StringWriter();

			report.append("\n").append("ERROR").append("\n");
			report.append("time: ").append(Calendar.getInstance().getTime().toString()).append("\n");
			report.append("class: ").append(ex.getClass().getName()).append("\n");
			// A null message is written as the text null, because Writer.append treats a null
			// sequence that way.
			report.append("message: ").append(ex.getMessage()).append("\n");
			report.append("thread: ").append(thread.getName()).append("\n");
			if (ExceptionReporter.getLastActivity() != null)
				report.append("Last activity: ").append(ExceptionReporter.getLastActivity()).append("\n");
			if (ExceptionReporter.getLastAction() != null)
				report.append("Last action: ").append(ExceptionReporter.getLastAction()).append("\n");
			if (ExceptionReporter.getState() != null)
				report.append("State: \n").append(ExceptionReporter.getState()).append("\n");

			report.append("stacktrace: ");

			// Closing this PrintWriter also closes the StringWriter, which has no effect, so
			// toString and the later append still work.
			PrintWriter pw = new PrintWriter(report);
			ex.printStackTrace(pw);
			pw.close();
			report.append("\n");

			String filename = timestamp + ".report";
			writeToFile(report.toString(), filename);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// This check runs after the try block, so the previous handler still gets the exception
		// when reporting failed.
		if (nextHandler != null)
			nextHandler.uncaughtException(thread, ex);
	}

	private void writeToFile(String currentReport, String fileName) {
		try {
			File dir = new File(path);
			dir.mkdirs(); //if there is no dir, create one;
			File reportFile = new File(dir, fileName);
			if (!reportFile.exists())
				reportFile.createNewFile();

			// The FileWriter opens in append mode, so a report file for the same date keeps its
			// earlier reports.
			BufferedWriter bos = new BufferedWriter(new FileWriter(
					reportFile, true));
			bos.write(currentReport);
			bos.flush();
			bos.close();

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

}
