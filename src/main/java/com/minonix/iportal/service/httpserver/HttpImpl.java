package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;

public class HttpImpl implements IService {
	private IOServer server;
	private Context context;
	private boolean cancel;
	@Override
	public void onCreate(final Context context) {
		this.context = context;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(true) {
					Log.i("HttpService", "HttpService startting.");
					if(cancel) {
						return;
					}
					boolean ping = pingService();
					if(!ping) {
						server = new IOServer();
						server.setContext(HttpImpl.this.context);
						try {
							server.start();
						} catch (BindException e1) {
							e1.printStackTrace();
							SeuLogUtil.error(e1);
						} catch (Throwable e1) {
							e1.printStackTrace();
							SeuLogUtil.error(e1);
							server.stop();
						}
					}
					try {
						// Waits five minutes (300000 ms) between passes, so after onDestroy the
						// thread can take that long to notice cancel and exit.
						Thread.sleep(5*60*1000);
					} catch (InterruptedException e) {
						SeuLogUtil.error(e);
					}
				}
			}
		}).start();
	}

	private boolean pingService() {
		Socket s = null;
		PrintWriter pw = null;
		BufferedReader reader = null;
		try {
			s = new Socket("127.0.0.1", 3388);
			pw = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
			pw.println("test://ping");
			pw.flush();
			reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			// A closed stream gives a null line, whose equals call throws and is caught as a
			// failed ping.
			if(reader.readLine().equals("ok")) {
				Log.d("pingService", "test ok");
				return true;
			}
		} catch (Exception e) {
			return false; 
		} finally {
			close(reader);
			close(pw);
			closeSocket(s);
		}
		return false;
	}
	private void closeSocket(Socket s) {
		if(s!=null) {
			try {
				s.close();
			} catch (Throwable e) {
				SeuLogUtil.error(e);
			}
		}
	}
	private void close(Closeable s) {
		if(s!=null) {
			try {
				s.close();
			} catch (Throwable e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return 0;
	}
	@Override
	public void onDestroy() {
		Log.i("HttpService", "HttpService onDestroy.");
		cancel = true;
		if(server != null) {
			server.stop();
		}
		this.context = null;
	}
}
