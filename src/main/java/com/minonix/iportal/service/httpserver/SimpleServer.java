/*
 * Runs a minimal HTTP listener on a fixed port that serves one bundled script asset and answers
 * every other request with an empty 200 response. run binds a ServerSocket, accepts connections
 * and hands each socket to a Service task on the async executor. On any failure it closes the
 * socket, waits three seconds and binds again, until stop sets the close flag. Each Service reads
 * the request line, skips the headers, writes its response and closes its streams and socket. The
 * asset bytes are read once and cached in jsFile, which every Service shares through getBytes.
 */
package com.minonix.iportal.service.httpserver;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 模拟一个简单的http服务器，只能对特定的URL请求进行响应
 */
public class SimpleServer implements Runnable {
	private static SimpleServer INSTANCE;

	public static void startServer() {
	}
	
	/**
	 * Passes the stop to the shared instance, and does nothing when no instance is held.
	 */
	public static void stopServer() {
		if (INSTANCE != null) {
			INSTANCE.stop();
		}
	}

	private ServerSocket serverSocket;
	private boolean isClose;
	private SimpleServer() {
	}
	
	/**
	 * The flag is set before the socket is closed because closing makes the blocked accept throw.
	 * The outer loop then sees the flag and exits instead of binding again.
	 */
	public void stop() {
		isClose = true;
		closeSocket();
	}
	
	private void closeSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
	}
	@Override
	public void run() {
		while (!isClose) {
			try {
				// A new socket is bound on each pass of the outer loop, so a failed bind, such as
				// a port already in use, is retried after the three-second pause.
				serverSocket = new ServerSocket(Urls.HTTPPORT);
				while (!isClose) {
					Socket socket = serverSocket.accept();
					
					AsyncUtil.execute(new Service(socket));
				}
			} catch (Throwable e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} finally {
				// Closing here frees the port, so the next pass can bind it again.
				closeSocket();
			}
			// 3秒钟之后再自动重连
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				SeuLogUtil.error(e);
			}
		}
	}
	
	private byte[] jsFile;
	/**
	 * Reads the asset in 1024-byte chunks into a growing buffer and keeps the result. Later calls
	 * return the same array without reading the asset again.
	 */
	public byte[] getBytes() throws IOException {
		if (jsFile != null) {
			return jsFile;
		}

		InputStream file = null;
		byte[] bytes = new byte[1024];
		try {
			file = new BufferedInputStream(SeuMobileUtil.getContext().getAssets().open("www/cordova.js"));
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
			while (true) {
				int len = file.read(bytes);
				if (len != -1) {
					bos.write(bytes, 0, len);
				} else {
					break;
				}
			}
			jsFile = bos.toByteArray();
			return jsFile;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}
	}

	private class Service implements Runnable {
		private Socket socket;
		public Service(Socket socket) {
			this.socket = socket;
		}
		
		private InputStream input;
		private OutputStream output;
		
		@Override
		public void run() {
			try {
				// The 3000 ms read timeout stops a silent client from holding a pool thread.
				// doService logs the timeout exception, and the finally block still closes the
				// connection.
				socket.setSoTimeout(3000);
				input = socket.getInputStream();
				output = socket.getOutputStream();
				doService();
			} catch (Throwable e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			} finally {
				close();
			}
		}
		
		void doService() {
			try {
				String charset = "UTF-8";
				BufferedReader rdHead = new BufferedReader(new InputStreamReader(input, charset));
				String firstLine = rdHead.readLine();
				// A client that sends no request line gets no response at all.
				if (firstLine == null || firstLine.length() == 0) {
					return ;
				}

				String line;
				// Header lines are read and discarded up to the blank line or the end of the
				// stream. A request body is never read.
				do {
					line = rdHead.readLine();
				} while (line != null && !"".equals(line));

				// Only an exact match of the request line is served. For example, "GET
				// /www/cordova.js HTTP/1.0" or a path with a query string gets the empty response.
				if ("GET /www/cordova.js HTTP/1.1".equals(firstLine)) {
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(output, charset), true);
					pw.append("HTTP/1.1 200 OK\r\n");
					pw.append("Connection: close\r\n");

					byte[] content = getBytes();
					pw.append("Content-Length: " + content.length + "\r\n");
					pw.append("\r\n");
					// The header text is flushed before the raw bytes go to the same stream, so
					// the headers come first. Content-Length is the byte count of the cached
					// array.
					pw.flush();
					output.write(content);
				} else {
					PrintWriter pw = new PrintWriter(new OutputStreamWriter(output, charset), true);
					pw.append("HTTP/1.1 200 OK\r\n");
					pw.append("Connection: close\r\n");
					pw.append("Content-Length: 0\r\n");
					pw.append("\r\n");
					pw.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		
		/**
		 * Closes input, then output, then the socket, each in its own try so that one failure does
		 * not skip the rest.
		 */
		void close() {
			if (input != null) {
				try {
					input.close();
				} catch (Throwable e) {
					SeuLogUtil.error(e);
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Throwable e) {
					SeuLogUtil.error(e);
				}
			}
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable e) {
					SeuLogUtil.error(e);
				}
			}
		}
	}
}
