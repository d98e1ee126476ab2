/*
 * Stand-in for the IM SDK's client core: one TCP link to the IM relay of the server stand-in
 * (stubserver.ImRelay), one JSON Protocal frame a line. Events arrive on the Android main looper.
 */
package net.openmob.mobileimsdk.android;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import net.openmob.mobileimsdk.android.event.ChatBaseEvent;
import net.openmob.mobileimsdk.android.event.ChatTransDataEvent;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ClientCoreSDK {
	private static final ClientCoreSDK INSTANCE = new ClientCoreSDK();
	private final Gson gson = new Gson();
	private String serverHost = "127.0.0.1";
	private int serverPort;
	private ChatBaseEvent chatBaseEvent;
	private ChatTransDataEvent chatTransDataEvent;
	private Socket socket;
	private Writer out;
	private volatile boolean loginOk;
	private String currentLoginUserId;
	/** Pause between attempts to log in again after a logged-in link dropped. */
	private static final long RELOGIN_DELAY_MS = 500;
	/** Counts login and logout calls, so that a link started by an older login gives up. */
	private int generation;

	public static ClientCoreSDK getInstance() {
		return INSTANCE;
	}

	/** Where the IM relay listens. */
	public void setServer(String host, int port) {
		serverHost = host;
		serverPort = port;
	}

	public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
		this.chatBaseEvent = chatBaseEvent;
	}

	public ChatBaseEvent getChatBaseEvent() {
		return chatBaseEvent;
	}

	public void setChatTransDataEvent(ChatTransDataEvent chatTransDataEvent) {
		this.chatTransDataEvent = chatTransDataEvent;
	}

	public ChatTransDataEvent getChatTransDataEvent() {
		return chatTransDataEvent;
	}

	/**
	 * Connects to the relay and logs in, in the background (an earlier link is dropped first).
	 * The answer comes as ChatBaseEvent.onLoginMessage.
	 */
	public synchronized void login(final String uid, final String password) {
		logout();
		currentLoginUserId = uid;
		final int mine = generation;
		new Thread(new Runnable() {
			public void run() {
				link(mine, uid, password);
			}
		}, "ClientCoreSDK-link").start();
	}

	/** Tells the relay and closes the link; no event follows. */
	public synchronized void logout() {
		generation++;
		if (socket != null) {
			write(new Protocal(Protocal.TYPE_LOGOUT, currentLoginUserId, "0", null, null, 0));
			close(socket);
		}
		socket = null;
		out = null;
		loginOk = false;
	}

	public boolean isConnectedToServer() {
		return loginOk;
	}

	public String getCurrentLoginUserId() {
		return currentLoginUserId;
	}

	/**
	 * Sends dataContent of kind typeu to toUserId ("0" = the relay itself).
	 *
	 * @return 0 when it went out, -1 when not logged in or the link failed
	 */
	public synchronized int send(String dataContent, String toUserId, int typeu, String fingerPrint) {
		if (!loginOk)
			return -1;
		return write(new Protocal(Protocal.TYPE_DATA, currentLoginUserId, toUserId, dataContent, fingerPrint, typeu)) ? 0 : -1;
	}

	/**
	 * Connects and logs in. When a logged-in link drops, it is made again every RELOGIN_DELAY_MS
	 * (as the SDK's automatic re-login does) until that works or login/logout is called.
	 */
	private void link(int mine, String uid, String password) {
		for (boolean again = false; linkOnce(mine, uid, password, again); again = true) {
		}
	}

	/** @return whether to try again */
	private boolean linkOnce(int mine, String uid, String password, boolean again) {
		Socket s;
		try {
			if (again)
				Thread.sleep(RELOGIN_DELAY_MS);
			s = new Socket(serverHost, serverPort);
			synchronized (this) {
				if (mine != generation) {
					close(s);
					return false;
				}
				socket = s;
				out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
				write(new Protocal(Protocal.TYPE_LOGIN, uid, "0", password, null, 0));
			}
		} catch (IOException | InterruptedException e) {
			if (again)
				synchronized (this) {
					return mine == generation;
				}
			post(new Runnable() {
				public void run() {
					if (chatBaseEvent != null)
						chatBaseEvent.onLoginMessage(-1);
				}
			});
			return false;
		}
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = in.readLine()) != null; ) {
				Protocal p = gson.fromJson(line, Protocal.class);
				if (p != null)
					receive(p);
			}
		} catch (IOException | RuntimeException e) {
			// link dropped
		}
		boolean wasLoggedIn;
		synchronized (this) {
			if (socket != s)
				return false;
			wasLoggedIn = loginOk;
			socket = null;
			out = null;
			loginOk = false;
		}
		if (wasLoggedIn)
			post(new Runnable() {
				public void run() {
					if (chatBaseEvent != null)
						chatBaseEvent.onLinkCloseMessage(-1);
				}
			});
		return wasLoggedIn;
	}

	private void receive(final Protocal p) {
		if (p.type == Protocal.TYPE_LOGIN) {
			final int code = "0".equals(p.dataContent) ? 0 : 1;
			loginOk = code == 0;
			post(new Runnable() {
				public void run() {
					if (chatBaseEvent != null)
						chatBaseEvent.onLoginMessage(code);
				}
			});
		} else if (p.type == Protocal.TYPE_DATA || p.type == Protocal.TYPE_ERROR) {
			post(new Runnable() {
				public void run() {
					if (chatTransDataEvent == null)
						return;
					if (p.type == Protocal.TYPE_DATA)
						chatTransDataEvent.onTransBuffer(p.fp, p.from, p.dataContent, p.typeu);
					else
						chatTransDataEvent.onErrorResponse(p.typeu, p.dataContent);
				}
			});
		}
	}

	private boolean write(Protocal p) {
		try {
			out.write(gson.toJson(p) + "\n");
			out.flush();
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	private static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
