/*
 * Stand-in for the AV SDK's event callback (calls carry no media on this machine).
 * The SDK calls it for events that reach this device: eventId 1 = the
 * peer accepted a video call, 2 = the peer accepted a voice call; fromAccount is the peer.
 */
package net.x52im.rainbowav.sdk.iface;

public interface IReceiveEventListener {
	void onReceiveEvent(int eventId, long fromAccount, byte[] detail);
}
