/*
 * Android service that keeps the AutoWifi monitor running and lets other components control it
 * over the IWifi binder. Starting the service starts the monitor, and START_STICKY asks the system
 * to recreate the service if it is killed. Bound clients receive the single Stub built in
 * onCreate. Its calls all go to the same AutoWifi.getInstance object: startMonitor and stopMonitor
 * delegate directly, and getStatus returns a snapshot wrapped in an Intent.
 */
package com.minonix.iportal.service.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class WifiProcess extends Service{

    private Stub binder;
    
    @Override
    public void onCreate() {
        super.onCreate();
        binder = new Stub();
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AutoWifi.getInstance(this).startMonitor();
        return START_STICKY;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    //该进程提供的服务
    private class Stub extends IWifi.Stub{
        
        @Override
        public Intent getStatus() throws RemoteException {
            Intent intent = new Intent();
            WifiStatus status = new WifiStatus();
            AutoWifi wifi = AutoWifi.getInstance(WifiProcess.this);
            status.status = wifi.getStatus();
            AutoWifi.LoopTask task = wifi.getLoopTask();
            // nextTryTime is 0 when no loop task exists.
            status.nextTryTime = task==null?0:task.getNextTryTime();
            // The status is stored under WifiStatus's full class name, so a reader must use that
            // same key.
            intent.putExtra(WifiStatus.class.getName(), status);
            return intent;
        }

        @Override
        public void stopMonitor() throws RemoteException {
            AutoWifi.getInstance(WifiProcess.this).stopMonitor();
        }
        
        @Override
        public void startMonitor() throws RemoteException {
            AutoWifi.getInstance(WifiProcess.this).startMonitor();
        }
    }
    
    
    
    
}
