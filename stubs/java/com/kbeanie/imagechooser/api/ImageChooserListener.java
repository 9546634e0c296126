// Replaces kbeanie's image chooser library (com.kbeanie.imagechooser.api.ImageChooserListener), which can't be had:
// told by ImageChooserManager, on a background thread, of the chosen image or of an error.
package com.kbeanie.imagechooser.api;

public interface ImageChooserListener {
	void onImageChosen(ChosenImage image);

	void onError(String reason);
}
