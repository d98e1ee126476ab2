/*
 * Stand-in for the IM SDK's data events (the app's ChatTransDataEventListener implements it);
 * the ClientCoreSDK stand-in calls it on the main looper.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatTransDataEvent {
	/** Data from userid ("0" = the relay) of kind typeu; see the typeu table in stubserver.ImRelay. */
	void onTransBuffer(String fingerPrintOfProtocal, String userid, String dataContent, int typeu);

	/** The relay could not carry out a request (code as in stubserver.ImRelay). */
	void onErrorResponse(int errorCode, String errorMsg);
}
