// Replaces kbeanie's image chooser library (com.kbeanie.imagechooser.api.ChosenImage), which can't be had:
// the files of a chosen image: the original and two smaller copies (1/2 and 1/4 of its size).
package com.kbeanie.imagechooser.api;

public class ChosenImage {

	private final String filePathOriginal, fileThumbnail, fileThumbnailSmall;

	ChosenImage(String filePathOriginal, String fileThumbnail, String fileThumbnailSmall) {
		this.filePathOriginal = filePathOriginal;
		this.fileThumbnail = fileThumbnail;
		this.fileThumbnailSmall = fileThumbnailSmall;
	}

	public String getFilePathOriginal() {
		return filePathOriginal;
	}

	public String getFileThumbnail() {
		return fileThumbnail;
	}

	public String getFileThumbnailSmall() {
		return fileThumbnailSmall;
	}
}
