/*
 * Stand-in for the AV SDK: a device that connects the calls of the accounts logged in to it
 * in this process. Calls carry no media here; the device only carries the call events to the
 * peer's IReceiveEventListener.
 */
package net.x52im.rainbowav.sdk;

import net.x52im.rainbowav.sdk.iface.IReceiveEventListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AVClient {
	/** Event id: the peer accepted my voice call. */
	public static final int EVENT_VOICE_ACCEPTED = 2;

	private static final Map<Long, IReceiveEventListener> listeners = new ConcurrentHashMap<Long, IReceiveEventListener>();

	private AVClient() {
	}

	/** The account is now on this device; its events go to the listener. */
	public static void login(long account, IReceiveEventListener listener) {
		listeners.put(account, listener);
	}

	public static void logout(long account) {
		listeners.remove(account);
	}

	/**
	 * The account accepts the voice call of the caller: the caller's listener gets
	 * EVENT_VOICE_ACCEPTED from the account, on the calling thread.
	 *
	 * @return false when the caller is not logged in to the device (nobody to tell)
	 */
	public static boolean acceptVoiceCall(long account, long caller) {
		IReceiveEventListener l = listeners.get(caller);
		if (l == null)
			return false;
		l.onReceiveEvent(EVENT_VOICE_ACCEPTED, account, new byte[0]);
		return true;
	}
}
