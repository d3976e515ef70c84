/*
 * Appends text logs to a file per day and creates the directory on first use.
 */
package com.ks.pl_wristband.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the sync logs in one text file a day under Constant.logDir, e.g. uart_20240131.txt.
 */
public class UartLogUtil {
	private static final String TAG = "UartLogUtil";

	/**
	 * Appends the log under a time line. A failed write is logged and dropped, so a sync never
	 * fails for its log.
	 */
	public static synchronized void record(String log) {
		File dir = new File(Constant.logDir);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(TAG, "创建日志目录失败：" + dir);
			return;
		}
		Date now = new Date();
		// The file name takes the current date, so the first entry after midnight starts a new
		// file.
		File file = new File(dir, "uart_" + new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(now) + ".txt");
		Writer writer = null;
		try {
			// true opens the file in append mode, keeping the day's earlier entries.
			writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			writer.write("---- " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(now) + "\r\n");
			writer.write(log);
			writer.write("\r\n");
		} catch (IOException e) {
			Log.e(TAG, "写日志失败：" + file, e);
		} finally {
			// Closing in finally also runs when a write fails, so the stream is not left open.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					Log.e(TAG, "关闭日志失败：" + file, e);
				}
			}
		}
	}
}
