package com.solnodor.chengxinchat.logic.chat_friend.vv;

/**
 * A call in progress as the IM listener sees it (IMClientManager.getCurrentVideoChattingActivity):
 * the peer's end (typeu 14 / 35) and mode switches (15 / 16) reach it here.
 */
public interface IVideoActivity {
	/** Shows a hint on the call; alsoToast: the call is about to close, so a toast carries it on. */
	void showHint(String hint, boolean alsoToast);

	/** Ends the call here without telling the peer (the peer has ended it). */
	void finish();

	/** Video off, voice goes on; fromPeer: the peer switched, so nothing is sent back. */
	void switchToVoiceOnly(boolean fromPeer);

	/** Video back on; fromPeer: the peer switched, so nothing is sent back. */
	void switchToVoiceAndVideo(boolean fromPeer);
}
