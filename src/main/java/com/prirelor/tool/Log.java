/*
 * Writes timestamped lines. printLog goes to standard output. errLog appends to error.log in UTF-8
 * and writes to standard error when the file cannot be opened or written.
 */
package com.prirelor.tool;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
	/**
	 * File the error lines are appended to, in the working directory.
	 */
	public static final String ERR_LOG_FILE = "error.log";

	/**
	 * A new formatter per call, because SimpleDateFormat instances are not thread-safe and the
	 * logging methods may run on several threads.
	 */
	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void printLog(String logs) {
		System.out.println("[" + now() + "] " + logs);
	}

	/**
	 * Synchronized, so lines from concurrent callers are appended one whole line at a time.
	 */
	public static synchronized void errLog(String logs) {
		try (Writer w = new OutputStreamWriter(new FileOutputStream(ERR_LOG_FILE, true), StandardCharsets.UTF_8)) {
			w.write("[" + now() + "] " + logs + System.lineSeparator());
		} catch (Exception e) {
			System.err.println("[" + now() + "] " + logs);
		}
	}
}
