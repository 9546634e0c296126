/*
 * Callback for install results: subclasses must handle success, while failure handling is
 * optional.
 */
package com.minonix.iportal.util;

public abstract class InstallListener {
		public abstract void onInstallSuccess();
		/**
		 * Empty by default, so failures are ignored unless a subclass overrides this.
		 */
		public void onInstallFailure(){
			
		}
}
