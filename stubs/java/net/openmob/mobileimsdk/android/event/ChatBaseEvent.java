/*
 * Stand-in for the IM SDK's link events (the app's ChatBaseEventListener implements it); the
 * ClientCoreSDK stand-in calls it on the main looper.
 */
package net.openmob.mobileimsdk.android.event;

public interface ChatBaseEvent {
	/** Answer to ClientCoreSDK.login: 0 ok, 1 unknown user or wrong password, -1 relay not reached. */
	void onLoginMessage(int code);

	/** The link to the relay dropped after a login (-1). */
	void onLinkCloseMessage(int code);
}
