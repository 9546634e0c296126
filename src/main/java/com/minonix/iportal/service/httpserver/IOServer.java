package com.minonix.iportal.service.httpserver;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IOServer {
	private ServerSocket serverSocket;
	private Executor executor = Executors.newCachedThreadPool();
	private Context context;
	public void start() throws IOException {
		serverSocket = new ServerSocket();
		SocketAddress add = new InetSocketAddress("127.0.0.1", 3388);
		serverSocket.bind(add);
		
		while(true) {
			Socket s = serverSocket.accept();
			Service service = new Service(s);
			executor.execute(service);
		}
		
	}
	
	public void stop() {
		if(serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable e) {
				SeuLogUtil.error(e);
			}
		}
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	class Service implements Runnable {
		private Socket s;
		private InputStream input;
		private OutputStream output;
		public Service(Socket socket) {
			this.s = socket;
		}
		@Override
		public void run() {
			try {
				
				input = s.getInputStream();
				output = s.getOutputStream();
				
				String charset = "UTF-8";
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, charset));
				String line = "";
				String firstLine = reader.readLine();// POST /some.xml HTTP/1.1
				if(firstLine == null || firstLine.length() == 0) {
					return;
				}
				if("test://ping".equals(firstLine)) {
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(output, charset));
					pw.println("ok");
					pw.flush();
					return;
				}
				// Headers are read and dropped up to the blank line or end of stream; any request
				// body is never read.
				while(true) {
					
					line = reader.readLine();
					

					// 检查是否所有的HTTP首部都已经传来，最后会有一个空行
					if (line == null || "".equals(line)) {
						break;
					}
				}
				
				// For "GET /open?package=a.b&class=a.b.Main HTTP/1.1" the target is params[1], and
				// the text after '?' is parsed as &-separated parameters.
				String[] params = firstLine.split(" ", -1);
				int position = params[1].indexOf('?');
				String data = "jsonp(false);";
				if(position != -1) {
					String queryStr = params[1].substring(position+1);
					ParameterMap parameters = new ParameterMap("&");
					parameters.parseParameters(queryStr);
					String packName = parameters.getParameterValue("package");
					String className = parameters.getParameterValue("class");
					String callback = parameters.getParameterValue("jsonpcallback");
					String userName = parameters.getParameterValue("userId");
					String uName = parameters.getParameterValue("userName");
					final Intent intent = new Intent();
					// NEW_TASK is needed because the activity is started from a non-Activity
					// Context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(new ComponentName(packName, className));
					// A non-numeric userId makes parseLong throw. The outer catch logs it, and the
					// socket closes without any response.
					if (userName !=null && userName.length()>0){
						intent.putExtra("user", Long.parseLong(userName));
						intent.putExtra("userName", URLDecoder.decode(uName,"UTF-8"));
						intent.putExtra("fromType", "");
						intent.putExtra("fromActivity", "IOServer");
					}
					
					// The launch is posted to the main thread, so the reply says true before the
					// activity has started, and an ActivityNotFoundException is only logged.
					AsyncUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								context.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}
					});
					
					// With jsonpcallback=cb the body is "cb(true);" and without it "jsonp(true);".
					// A target lacking '?' gets "jsonp(false);".
					if(callback==null || callback.length() == 0) {
						data = "jsonp(true);";
					} else {
						data = callback+"(true);";
					}
				}
				
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(output, charset));
				pw.append("HTTP/1.1 200 OK\r\n");
				pw.append("Connection: close\r\n");
				// Content-Length counts the body bytes, 9 for "cb(true);", and Connection: close
				// matches the socket being closed in finally.
				pw.append("Content-Length: " + data.getBytes().length +"\r\n");
				pw.append("\r\n");
				pw.append(data);
				pw.flush();
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} finally {
				close(output);
				close(input);
				closeSocket(s);
			}
		}
		
	}
	
	private void closeSocket(Socket s) {
		if(s!=null) {
			try {
				s.close();
			} catch (Throwable e) {
				e.printStackTrace();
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
}
