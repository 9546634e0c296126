/*
 * Callback that receives either a successful result object or an error.
 */
package com.minonix.iportal.logic;

public interface ResultReceiver {
	void setResult(Object results);
	void setError(Object error);
}
