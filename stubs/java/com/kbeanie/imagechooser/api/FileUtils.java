// Replaces kbeanie's image chooser library (com.kbeanie.imagechooser.api.FileUtils), which can't be had.
package com.kbeanie.imagechooser.api;

import android.os.Environment;

import java.io.File;

public class FileUtils {

	/** the folder of that name on external storage, made if missing */
	public static String getDirectory(String foldername) {
		File directory = new File(Environment.getExternalStorageDirectory(), foldername);
		directory.mkdirs();
		return directory.getAbsolutePath();
	}
}
