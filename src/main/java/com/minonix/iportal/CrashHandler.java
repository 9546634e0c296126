/*
 * Installs a process-wide handler for uncaught exceptions. It first writes the stack trace, with
 * device model and Android release, to a new file under a crash folder. It then passes the
 * exception to whatever default handler was set when init ran. init must be called once before
 * anything is recorded.
 */
package com.minonix.iportal;

import android.content.Context;
import android.os.Build;

import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常记入错误日志后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Created eagerly, so getInstance never returns null.
	 */
	private static CrashHandler instance = new CrashHandler();
	private Thread.UncaughtExceptionHandler defaultHandler;

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		// Without this check a second init would store this object as its own defaultHandler, and
		// uncaughtException would then call itself with no end.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveLog(ex);
		// defaultHandler stays null if no handler existed at init; the exception then ends after
		// being written to the log.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	// 写入崩溃目录，下次启动时由 WelcomeActivity 上传后删除
	public void saveLog(Throwable ex) {
		// Any failure while logging or writing the file is caught and printed, so the exception
		// still reaches the default handler.
		try {
			SeuLogUtil.error(ex);
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
			dir.mkdirs();
			// The millisecond timestamp gives each crash its own file named crash-<millis>.log.
			FileWriter w = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log"));
			w.write(Build.MODEL + " Android " + Build.VERSION.RELEASE + "\n" + sw + "\n");
			w.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
