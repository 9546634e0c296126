/*
 * Process-wide singleton that keeps one logged-in XMPP connection for the current user and sends
 * and receives messages over it. Setup runs init(context), then start() to launch
 * PersistentService, then the package-private start0. start0 resets state, registers a
 * connectivity receiver and starts or wakes SpyThread, which retries Connection.init with backoff
 * until connected or stopped. Connection builds a fresh XMPPConnection, logs in, attaches
 * listeners and swaps it into the shared connection field. Outgoing sends run through AsyncUtil
 * and register an IQResolver handler under the packet ID. Incoming type-3 packets complete that
 * handler; other packets go to MessageExplainer.
 */
package com.minonix.iportal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

public class XMPPManager {

	/**
	 * Suffix appended to every outgoing address; incoming senders must end with it to pass the
	 * packet filter.
	 */
	private static final String SUDY_SERVICE = "@chat.im.vendor.example";

	private static final XMPPManager INSTANCE = new XMPPManager();

	public static XMPPManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The active logged-in connection; set only by Connection.init and cleared only by disconnect.
	 */
	private XMPPConnection connection;

	private Context context;

	private ConnecitonState netReceiver;

	/**
	 * Non-null while a spy thread runs; the thread clears it on exit so the next beginSpy starts a
	 * new one.
	 */
	private volatile SpyThread spyThread;

	/**
	 * True makes the spy loop end. It is set by disconnect, by a missing user and by loss of
	 * network; start0 and a returning network clear it.
	 */
	private volatile boolean stoped;

	/**
	 * True while Connection.init builds a connection; other init calls during that time do
	 * nothing.
	 */
	private volatile boolean isConnecting;

	/**
	 * 第一步调用；
	 * 
	 * @param context
	 */
	public void init(Context context) {
		this.context = context;
	}

	/**
	 * 第2步调用；启动后台服务；
	 */
	public void start() {
		Intent intent = new Intent(context, PersistentService.class);
		context.startService(intent);
	}

	/**
	 * 第3步，后台调用；
	 */
	void start0() {
		// disconnect sets stoped and unregisters the network receiver. So stoped is cleared after
		// it, and the receiver is registered again below because netReceiver is now null.
		disconnect();
		stoped = false;
		if (!isConnected()) {
			if (netReceiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				netReceiver = new ConnecitonState();
				context.registerReceiver(netReceiver, filter);
			}
			beginSpy();
		}
	}

	/**
	 * Synchronized so concurrent callers start only one thread or wake the existing one.
	 */
	private synchronized void beginSpy() {
		if (spyThread == null) {
			spyThread = new SpyThread();
			spyThread.start();
		} else {
			spyThread.wakeUp();
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	public void sendCommand(final Command cmd, final IQResponseHandler handler) {
		AsyncUtil.execute(new Runnable() {

			@Override
			public void run() {
				// The random UUID is also the packet ID, which the server's reply carries back to
				// find the handler.
				String uuid = UUID.randomUUID().toString();
				try {
					if (handler != null) {
						// Registered before sending so a fast reply cannot arrive before its
						// handler exists.
						IQResolver.getInstance().register(uuid, handler);
					}
					sendMessage(uuid);
				} catch (Exception e) {
					SeuLogUtil.error(e);
					// Any failure, such as no connection, no user or a send error, removes the
					// handler and reports code 100 with the exception text.
					if (handler != null) {
						IQResolver.getInstance().unregister(uuid);
						handler.doFailure(100, e.toString());
					}
				}
			}

			private void sendMessage(String uuid) {
				// 未连接时先尝试连接
				if (!isConnected()) {
					// Connects synchronously on this worker thread. It leaves no connection if
					// another attempt is running or no user is logged in.
					new Connection().init();
				}
				if (!isConnected()) {
					throw new RuntimeException("连接网络服务器失败");
				}

				User user = SeuMobileUtil.getCurrentUser();

				// A null user throws here, and the catch in run reports it to the handler.
				Address address = new Address("u", String.valueOf(user.getId()));

				ParameterMap pm = new ParameterMap();
				pm.appendParameter("from", address.toString());
				pm.appendParameter("fromname", user.getUserName());
				// 消息类型 2：命令
				pm.appendParameter("xmpptype", String.valueOf(2));

				Message msg = new Message();
				// The parameters form the local part of the recipient address, e.g.
				// "from=...#fromname=...#xmpptype=2" plus the service suffix.
				msg.setTo(pm.toString() + SUDY_SERVICE);
				msg.setPacketID(uuid);
				msg.setBody(cmd.toString());
				connection.sendPacket(msg);
			}

		});
	}

	public void sendMessage(final com.minonix.iportal.db.msg.Message message, final IQResponseHandler handler) {
		AsyncUtil.execute(new Runnable() {

			@Override
			public void run() {
				String uuid = UUID.randomUUID().toString();
				try {
					if (handler != null) {
						IQResolver.getInstance().register(uuid, handler);
					}
					sendMessage(uuid);
				} catch (Exception e) {
					SeuLogUtil.error(e);
					if (handler != null) {
						IQResolver.getInstance().unregister(uuid);
						handler.doFailure(100, e.toString());
					}
				}
			}

			private void sendMessage(String uuid) {
				if (!isConnected()) {
					new Connection().init();
				}
				if (!isConnected()) {
					throw new RuntimeException("连接网络服务器失败");
				}

				Message msg = new Message();
				msg.setPacketID(uuid);
				ParameterMap pm = new ParameterMap();
				// Sender fields come from the message itself, not from the current user.
				pm.appendParameter("from", message.getFrom());
				pm.appendParameter("fromname", message.getFromName());
				// 消息类型 0：普通消息
				pm.appendParameter("xmpptype", String.valueOf(0));

				msg.setTo(pm.toString() + SUDY_SERVICE);
				// The body is the message's JSON, the same form that fromJson parses on receipt.
				msg.setBody(message.toJson());
				connection.sendPacket(msg);
			}

		});
	}

	/**
	 * Returns def when the string is null or not an integer; e.g. "3" gives 3, while "x" logs and
	 * gives def.
	 */
	private int getInt(String str, int def) {
		if (str != null) {
			try {
				def = Integer.valueOf(str);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
		return def;
	}

	/**
	 * Same as getInt for long values.
	 */
	private long getLong(String str, long def) {
		if (str != null) {
			try {
				def = Long.valueOf(str);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
		}
		return def;
	}

	class SpyThread extends Thread {

		private volatile boolean isSleep;
		private int sleepTime;

		/**
		 * Attempts since the thread started or since the last wakeUp; drives the backoff.
		 */
		int retries = 0;

		@Override
		public void run() {
			try {
				Thread.currentThread().setName("XMPPSpyThread");
				// 最大等待时间
				final int defalteTime = 5 * 60 * 1000;
				// Ends once connected or stopped. A connection lost later restarts the loop
				// through the connection listener's beginSpy.
				while (!stoped && !isConnected()) {

					// Backoff: attempts 1 to 4 wait 5 s, attempts 5 to 19 wait 15 s, and attempt
					// 20 onward waits 5 min.
					retries++;
					if (retries < 5) {
						sleepTime = 5 * 1000;
					} else if (retries < 20) {
						sleepTime = 15 * 1000;
					} else {
						sleepTime = defalteTime;
					}

					// 开始处理连接。
					new Connection().init();
					try {
						isSleep = true;
						// Sleeps after every attempt, even a successful one, before the loop
						// condition is checked again. wakeUp's interrupt ends the sleep early.
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						isSleep = false;
					}
				}
			} finally {
				// Cleared even when the loop throws, so beginSpy can start a fresh thread.
				spyThread = null;
			}
		}

		void wakeUp() {
			Log.d("spyThread", "wake up spy thread");
			// Resetting the count returns the next waits to 5 s.
			retries = 0;
			// Interrupts only during the sleep, so a connect attempt in progress is not
			// interrupted.
			if (isSleep) {
				Log.d("spyThread", "wake up spy thread");
				interrupt();
			}
		}
	}

	/**
	 * 它主要功能，连接指定的xmpp服务器，并实现登陆；
	 *
	 */
	private class Connection {

		/**
		 * Per-attempt connection, published to INSTANCE.connection only after login succeeds.
		 */
		private XMPPConnection xmppConnection;

		public void init() {
			try {
				User user = SeuMobileUtil.getCurrentUser();
				if (user == null) {
					// With no logged-in user the spy loop is told to stop.
					stoped = true;
				} else if (!isConnected() && !isConnecting) {
					isConnecting = true;
					config();
					connectAndlogin();
					// The new connection is installed before the old one is disconnected, so
					// isConnected reflects the new one.
					XMPPConnection cnn = INSTANCE.connection;
					INSTANCE.connection = xmppConnection;
					if (cnn != null) {
						cnn.disconnect();
					}
				}
			} catch (Exception e) {
				// Any connect or login failure discards the half-built connection and leaves
				// INSTANCE.connection unchanged.
				xmppConnection.disconnect();
			} finally {
				isConnecting = false;
			}
		}

		/**
		 * 连接服务器并 登录；
		 *
		 * @throws XMPPException
		 */
		private void connectAndlogin() throws XMPPException {
			xmppConnection.connect();
			addConnectionListener();

			// Logs in with the user's device value and the current time in milliseconds as
			// credentials.
			xmppConnection
			.login(SeuMobileUtil.getCurrentUser().getDevice(),
					String.valueOf(System.currentTimeMillis()));
			Presence presence = new Presence(Presence.Type.available);
			presence.setStatus("online");
			xmppConnection.sendPacket(presence);
		}

		/**
		 * 设置xmpp连接的配置信息；
		 */
		private void config() {
			// Static flag, so it turns on debugging for every Smack connection in the process.
			XMPPConnection.DEBUG_ENABLED = true;
			ConnectionConfiguration config = new ConnectionConfiguration(
					Urls.URL_IM_XMPP_IP, Urls.URL_IM_XMPP_PORT, "im.vendor.example");

			// 设置证书类型根据版本号
			if (android.os.Build.VERSION.SDK_INT >= 14) {
				config.setTruststoreType("AndroidCAStore");
				config.setTruststorePassword(null);
				config.setTruststorePath(null);
			} else {
				config.setTruststoreType("BKS");

				String path = System.getProperty("javax.net.ssl.trustStore");
				if (path == null) {
					path = System.getProperty("java.home") + File.separator + "etc" + File.separator
							+ "security" + File.separator + "cacerts.bks";
				}
				config.setTruststorePath(path);
			}

			config.setKeystoreType(null);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
			// 是否重新连接，默认是true;
			config.setReconnectionAllowed(false);
			config.setSASLAuthenticationEnabled(false);
			// 是否压缩；
			config.setCompressionEnabled(false);
			xmppConnection = new XMPPConnection(config);

			// The packet listener is attached before connect, so no early packet is missed.
			sudyPacketListener();
		}

		/**
		 * 添加链接状态监听；
		 */
		private void addConnectionListener() {
			xmppConnection.addConnectionListener(new ConnectionListener() {

				// Only an error close restarts connecting; a normal close does nothing.
				public void connectionClosedOnError(Exception e) {
					beginSpy();
				}

				public void connectionClosed() {
				}

				public void reconnectingIn(int paramInt) {
				}

				public void reconnectionFailed(Exception paramException) {
				}

				public void reconnectionSuccessful() {
				}
			});
		}

		/**
		 * 添加xmpp数据包监听
		 */
		private void sudyPacketListener() {
			PacketFilter packetFilter = new PacketFilter() {
				// 只对来自服务器的消息处理；
				@Override
				public boolean accept(Packet packet) {
					String from = packet.getFrom();
					return from != null && from.endsWith(SUDY_SERVICE);
				}
			};

			PacketListener packetListener = new PacketListener() {
				// 处理消息
				@Override
				public void processPacket(Packet packet) {
					User user = SeuMobileUtil.getCurrentUser();
					if (user == null) {
						return;
					}

					// An error packet only fails a pending handler with code 102 and is otherwise
					// dropped.
					XMPPError error = packet.getError();
					if (error != null) {
						String packId = packet.getPacketID();
						IQResponseHandler respHandler = IQResolver.getInstance()
								.getIQResponseHandler(packId);
						if (respHandler != null) {
							IQResolver.getInstance().unregister(packId);
							respHandler.doFailure(102, "XMPP Server Error code:" + error.getCode());
							SeuLogUtil.error("xmmpmessage", packet.toXML());
						}
						return;
					}

					SeuLogUtil.debug("xmppMsg", packet.toXML());

					try {
						// Non-Message packets such as presence fail this cast; the error is caught
						// and logged.
						Message message = (Message) packet;
						ParameterMap pm = new ParameterMap();
						String from = message.getFrom();
						// 去掉@后面多余的部分，保留登陆的格式；

						pm.parseParameters(from.substring(0, from.indexOf("@")));
						// 消息类型 0：普通消息，3：响应
						int xmppType = getInt(pm.getParameterValue("xmpptype"), 0);
						boolean isResponse = (3 == xmppType);

						if (isResponse) {

							callBack(message.getPacketID(), message.getBody());

						} else {
							com.minonix.iportal.db.msg.Message lst = new com.minonix.iportal.db.msg.Message();
							lst.setContent(message.getBody());
							// Type 0 bodies are full message JSON; other types keep the raw body
							// as content.
							if (xmppType == 0) {
								lst = com.minonix.iportal.db.msg.Message.fromJson(message.getBody());
							}

							lst.setXmppType(xmppType);
							MessageExplainer.getInstance().explainMessage(lst,XMPPManager.this.context);
						}

					} catch (Exception e) {
						SeuLogUtil.error(e);
					}
				}

				private void callBack(String iqId, String body) {
					IQResponseHandler respHandler = IQResolver.getInstance()
							.getIQResponseHandler(iqId);
					if (respHandler != null) {
						// Unregistered before doSuccess so the handler runs at most once for this
						// ID.
						IQResolver.getInstance().unregister(iqId);
						respHandler.doSuccess(body);
					}
				}
			};

			xmppConnection.addPacketListener(packetListener, packetFilter);
		}
	}

	public void disconnect() {
		// Set first so a running SpyThread exits at its next check.
		stoped = true;
		if (connection != null) {
			XMPPConnection cnn = connection;
			// Cleared before disconnecting, so isConnected is already false while the old
			// connection closes.
			connection = null;
			cnn.disconnect();
		}

		if (netReceiver != null) {
			try {
				// An unregister failure is logged, and the field is still cleared.
				context.unregisterReceiver(netReceiver);
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			netReceiver = null;
		}
	}

	/**
	 * 监听手机网络状态信息；
	 *
	 */
	private class ConnecitonState extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// An available network re-enables and starts or wakes the spy thread. With no
				// network only the stop flag is set, and the current connection is left as it is.
				if (activeNetInfo != null && activeNetInfo.isAvailable()) {
					stoped = false;
					String name = activeNetInfo.getTypeName();
					SeuLogUtil.debug("ConnecitonState", "网络状态已经改变，当前网络名称：" + name);
					// wakeup thread
					beginSpy();
				} else {
					stoped = true;
					SeuLogUtil.debug("ConnecitonState", "网络状态已经改变，没有可用网络");
				}
			}
		}

	}

}
