/*
 * Binder interface for reading the wifi service's status as an Intent and starting or stopping its
 * monitoring; Stub returns itself as the binder.
 */
package com.minonix.iportal.service.net;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 校园无线自动登录服务(WifiProcess)的接口
 */
public interface IWifi extends IInterface {
	Intent getStatus() throws RemoteException;

	void stopMonitor() throws RemoteException;

	void startMonitor() throws RemoteException;

	abstract class Stub extends Binder implements IWifi {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
