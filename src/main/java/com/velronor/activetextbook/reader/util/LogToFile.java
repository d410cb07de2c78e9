/*
 * Appends a timestamped line, made of the elapsed time, a tag and a message, to log.txt in the
 * temp folder, but only when AtbConfiguration.IS_LOG_TO_FILE is set. A static lock makes sure only
 * one thread at a time opens, writes and closes the file.
 */
package com.velronor.activetextbook.reader.util;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.resource.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class LogToFile {
	private static String sLogPath = FileUtil.getTempFolder() + "/log.txt";

	private static final long timeOffset = 1405468800L; // 2014-07-16 00:00:00

	public static void log(String tag, String log) {
		if (!AtbConfiguration.IS_LOG_TO_FILE)
			return;
		FileOutputStream fw = null;
		// The lock is released in finally, so a failed write cannot leave later callers blocked.
		lock.lock();
		try {
			fw = new FileOutputStream(sLogPath, true);
			// Seconds counted from the fixed offset and split into hours, minutes and seconds;
			// hours are not wrapped at 24. For example, 3725 gives sec 5, min 2, hour 1, which is
			// written as "1:2:5".
			long time = (System.currentTimeMillis() / 1000) - timeOffset;
			long sec = time % 60;

			time = time / 60;
			long min = time % 60;

			long hour = time / 60;

			String logLine = String.format("%d:%d:%d,  %s,  %s", hour, min,
					sec, tag, log);

			fw.write(logLine.getBytes());
			fw.write("\n".getBytes());
			fw.flush();
			fw.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			lock.unlock();
		}
	}

	private static java.util.concurrent.locks.ReentrantLock lock = new java.util.concurrent.locks.ReentrantLock();
}
