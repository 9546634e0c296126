/*
 * Caches one DexClassLoader per dex path in a static map, building it under a lock after a second
 * lookup so concurrent callers share one loader; mux only forwards its arguments to a new
 * MuxTask's execute.
 */
package com.minonix.iportal.util;

import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class VideoUtils {
	
	private static Map<String, DexClassLoader> loaders=new HashMap<String, DexClassLoader>();

	public static void mux(Context context, List<String> videos,
			String finalPath, MuxOverListener listener) {
		new MuxTask().execute(context, videos, finalPath, listener);
	}

	
	
	static DexClassLoader getClassLoader(String dex,Context context,ClassLoader parent){
		DexClassLoader loader = loaders.get(dex);
		if(loader!=null){
			return loader;
		}
		// Rechecks inside the lock because another thread may have stored a loader meanwhile;
		// later calls reuse it whatever parent they pass.
		synchronized (loaders) {
			loader = loaders.get(dex);
			if(loader!=null){
				return loader;
			}
			File dir = context.getDir("_work",Context.MODE_PRIVATE);
			if(!dir.exists()){
				dir.mkdirs();
			}
			loader = new DexClassLoader(dex,dir.getAbsolutePath(), null, parent);
			loaders.put(dex, loader);
		}
		return loader;
	}
	

}
