package com.solnodor.chengxinchat.logic.chat_friend.vv;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Sends one call signal (typeu 14–20, 31–35, through MessageHelper / RealTimeVoiceMessageHelper)
 * off the UI thread. A signal that could not be sent is logged: the call screens have already
 * moved on, as the peer will when its own side times out or ends.
 */
public abstract class CallSignal extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = CallSignal.class.getSimpleName();

	/** @return the sender's code, 0 when sent */
	protected abstract int send();

	@Override
	protected Integer doInBackground(Void... params) {
		return send();
	}

	@Override
	protected void onPostExecute(Integer code) {
		if (code != 0)
			Log.w(TAG, "call signal not sent, code=" + code);
	}
}
