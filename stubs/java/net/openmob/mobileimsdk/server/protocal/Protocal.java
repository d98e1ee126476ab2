/*
 * Stand-in for the IM SDK's protocol packet: one frame between the app's IM client
 * (ClientCoreSDK) and the IM relay of the server stand-in (stubserver.ImRelay), sent as one line
 * of JSON. The relay's source lists the typeu values.
 */
package net.openmob.mobileimsdk.server.protocal;

import java.util.UUID;

public class Protocal {
	/** Client → relay: log in as from with the password in dataContent. Relay → client: the answer, dataContent "0" = ok. */
	public static final int TYPE_LOGIN = 0;
	/** Data from from to to ("0" = the relay itself), of kind typeu. */
	public static final int TYPE_DATA = 1;
	/** Client → relay: log out. */
	public static final int TYPE_LOGOUT = 2;
	/** Relay → client: a request could not be carried out; typeu holds the error code, dataContent the text. */
	public static final int TYPE_ERROR = 3;

	public int type;
	public String from;
	public String to;
	public String dataContent;
	/** Fingerprint of the message (genFingerPrint). */
	public String fp;
	public int typeu;

	public Protocal(int type, String from, String to, String dataContent, String fp, int typeu) {
		this.type = type;
		this.from = from;
		this.to = to;
		this.dataContent = dataContent;
		this.fp = fp;
		this.typeu = typeu;
	}

	/** A new unique message fingerprint. */
	public static String genFingerPrint() {
		return UUID.randomUUID().toString();
	}
}
