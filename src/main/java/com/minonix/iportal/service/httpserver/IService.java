/*
 * Lifecycle contract mirroring the Service callbacks, so HttpService can forward its own calls to
 * each hosted part.
 */
package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;

public interface IService {
	public void onCreate(Context c);

	public int onStartCommand(Intent intent, int flags, int startId);

	public void onDestroy();
}
