/*
 * Dumps the current logcat buffer into a timestamped text file on external storage and reports the
 * outcome in a toast. It runs the logcat process, copies its output, then waits for it to exit.
 * Any exception, including a failed file creation, ends in a short failure toast.
 */
package ca.garbenia.simplyalarmholo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the device log to a new file under SimplyAlarmHolo/Logs on external storage, so a user
 * can send it.
 */
public class LoggingService {

	public static void writeLogFileToSD(Context context) {
		File logDirectory = new File(Environment.getExternalStorageDirectory(), "SimplyAlarmHolo/Logs");
		File logFile = new File(logDirectory, "log_" + System.currentTimeMillis() + ".txt");
		try {
			logDirectory.mkdirs();
			// "-d" makes logcat print what is buffered and exit, so the copy loop reaches end of
			// stream instead of blocking.
			Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			InputStream in = logcat.getInputStream();
			OutputStream out = new FileOutputStream(logFile);
			byte[] buff = new byte[1024];
			int read;
			while ((read = in.read(buff)) > 0) {
				out.write(buff, 0, read);
			}
			out.close();
			in.close();
			logcat.waitFor();
			BaseActivity.triggerLongToastMessage(context, "Log written to " + logFile.getPath());
		} catch (Exception e) {
			BaseActivity.triggerToastMessage(context, "Could not write the log: " + e.getMessage());
		}
	}
}
