package com.solnodor.chengxinchat.logic.chat_friend.vv;

import android.view.View;

/**
 * The voice call (实时语音) of a friend chat screen.
 */
public interface IRealTimeVoiceWrapper {
	/**
	 * Starts talking with the friend.
	 *
	 * @param asCaller  true: the friend accepted my call; false: I accept the friend's call
	 * @param friendUid the friend
	 * @param startTime when the talk began (ms), -1 for now
	 */
	void start(boolean asCaller, String friendUid, long startTime);

	/** Ends the talk at once, without asking; tellPeer: send the end (typeu 35) to the friend. */
	void stopNoConfirm(boolean tellPeer);

	boolean isTalking();

	/** The bar (on top of the chat) that shows an incoming call's accept/reject and the talk. */
	View getLayoutOfRealTimeVoiceOpr();
}
