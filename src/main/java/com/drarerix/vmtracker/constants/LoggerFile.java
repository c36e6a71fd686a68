package com.drarerix.vmtracker.constants;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;

/**
 * The app's log file on external storage. Writing needs WRITE_EXTERNAL_STORAGE; without it a line
 * is dropped.
 */
public class LoggerFile {
	private static LoggerFile instance;
	private static File file;

	public static LoggerFile getInstance(Context context) {
		if (instance == null) {
			instance = new LoggerFile();
			file = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + ".log");
		}
		return instance;
	}

	public static void appendString(String text) {
		try {
			FileWriter writer = new FileWriter(file, true);
			writer.write(text);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
