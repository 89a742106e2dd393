/*
 * Appends timestamped, tab-separated action and data lines to a log file. create builds a
 * directory for each name under TaxaErrorReports on external storage, with a file named by the
 * current date and time. Each Log call opens the file in append mode, writes one line and closes
 * it, so no file handle stays open between calls.
 */
package ru.eltetix.taxa.utils;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Report {
    /**
     * The pattern gives an eight-digit date, a space and a six-digit time; it is used both for
     * line prefixes and for file names.
     */
    protected static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd HHmmss");
    protected Writer writer = null;
    protected String filename = null;

    public Report(String file) throws IOException{
        filename = file;
    }

    /**
     * Does nothing here. Log calls it before every write, and close is empty too.
     */
    protected void checkWriter(){
    }

    /**
     * A line has the form timestamp, tab, action, tab, data, newline. A null action or data is
     * written as the text null by string concatenation.
     */
    public void Log(String action, String data) {
        checkWriter();
        Date now = Calendar.getInstance().getTime();
        BufferedWriter bos = null;
        try {
            bos = new BufferedWriter(new FileWriter(
                    filename,true));
            String s =
                    dateTimeFormat.format(now) +
                            "\t"+action +
                            "\t"+data +
                            "\n";
            bos.write(s);
            bos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closed even when the write fails
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void close() {
    }

    public static Report createFile(String f) throws IOException{
        return new Report(f);
    }

    public static Report create(String baseName) {
        // Two create calls with the same baseName in the same second get the same file name, so
        // their lines go into one log.
        File sdDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "TaxaErrorReports" + File.separator  + baseName + File.separator);
        sdDir.mkdirs();
        Date now = Calendar.getInstance().getTime();
        String filename = sdDir.getAbsolutePath() + File.separator + dateTimeFormat.format(now) + ".log";
        Report result = null;
        try {
            result = createFile(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null only if createFile throws, so callers must check it before calling Log.
        return result;
    }
}
