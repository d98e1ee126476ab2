/*
 * Runs one voice call inside a friend chat screen. The constructor adds the bar to the chat's root
 * layout and wires the hang-up button to stopNoConfirm(true). start stores the call's state,
 * answers the AV SDK when accepting, registers this object as the IM manager's current call and
 * shows the bar. stopNoConfirm undoes all of this. Both methods share the talking flag, which
 * makes a second stop do nothing, so the button and the friend's end (finish) cannot both send the
 * end signal or both show the duration toast.
 */
package com.solnodor.chengxinchat.logic.chat_friend.vv;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;

import net.x52im.rainbowav.sdk.AVClient;

import java.text.MessageFormat;

/**
 * The voice call of a friend chat screen. Its bar sits below the chat's title bar: an incoming
 * call's accept/reject (ObserverProvider.RealTimeVoiceChatRequestObserver) and, while talking,
 * who it is with and the hang-up. While talking it is the current call of the IM listener, so the
 * friend's end (typeu 35) reaches it.
 */
public class RealTimeVoiceWrapper implements IRealTimeVoiceWrapper, IVideoActivity {
    private static final String TAG = RealTimeVoiceWrapper.class.getSimpleName();

    private Activity activity;
    private View layoutOfOpr;
    private TextView viewHint;

    private String friendUid;
    private long startTime;
    /**
     * Set by start and cleared by stopNoConfirm; it is the guard against a repeated stop.
     */
    private boolean talking = false;

    public RealTimeVoiceWrapper(Activity activity) {
        this.activity = activity;
        // Inflated with a null parent, so the bar's size comes from the LayoutParams passed to
        // addView below: full width, height wrapping its content.
        layoutOfOpr = activity.getLayoutInflater().inflate(R.layout.vv_realtime_voice_bar, null);
        // below the chat's title bar, so the friend's name, 返回 and 资料 stay in sight
        ((ViewGroup) activity.findViewById(R.id.chatting_list_view_rootLL)).addView(layoutOfOpr, 1, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        viewHint = (TextView) layoutOfOpr.findViewById(R.id.vv_realtime_voice_hintView);
        layoutOfOpr.findViewById(R.id.vv_realtime_voice_hangupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopNoConfirm(true);
            }
        });
    }

    @Override
    public void start(boolean asCaller, String friendUid, long startTime) {
        this.friendUid = friendUid;
        // A negative startTime means now, so start(..., -1) stores System.currentTimeMillis().
        // stopNoConfirm measures the talk length from this value.
        this.startTime = startTime < 0 ? System.currentTimeMillis() : startTime;
        // Only the callee calls AVClient.acceptVoiceCall, with both uids parsed as longs. A uid
        // that is not numeric makes Long.parseLong throw before talking is set. A false result is
        // only logged, and the talk still starts.
        IMClientManager im = MyApplication.getInstance(activity).getIMClientManager();
        // The accept of a voice call reaches the caller through the AV SDK (its event 2).
        if (!asCaller && !AVClient.acceptVoiceCall(Long.parseLong(im.getLocalUserInfo().getUser_uid()),
                Long.parseLong(friendUid)))
            Log.w(TAG, "caller " + friendUid + " is not on the AV device, it cannot hear the accept");
        talking = true;
        // Registering here lets the IM listener route the friend's end to finish(); stopNoConfirm
        // clears the registration again.
        im.setCurrentVideoChattingActivity(this);
        viewHint.setText(MessageFormat.format(activity.getString(R.string.vv_voice_talking),
                VideoActivityNew.getFriendName(activity, friendUid)));
        // Accept and reject belong to the incoming request, so while talking only the hang-up
        // button shows.
        layoutOfOpr.findViewById(R.id.vv_realtime_voice_acceptBtn).setVisibility(View.GONE);
        layoutOfOpr.findViewById(R.id.vv_realtime_voice_rejectBtn).setVisibility(View.GONE);
        layoutOfOpr.findViewById(R.id.vv_realtime_voice_hangupBtn).setVisibility(View.VISIBLE);
        layoutOfOpr.setVisibility(View.VISIBLE);
    }

    @Override
    public void stopNoConfirm(boolean tellPeer) {
        // A second stop, whether from the button after the friend's end or the other way round,
        // returns here without sending or toasting again.
        if (!talking)
            return;
        talking = false;
        if (tellPeer) {
            // Captures the uid now, so a later start with another friend cannot change whom the
            // background end signal goes to.
            final String uid = friendUid;
            new CallSignal() {
                @Override
                protected int send() {
                    return RealTimeVoiceMessageHelper.sendRealTimeVoice$EndChatting_from$a(activity, uid);
                }
            }.execute();
        }
        IMClientManager im = MyApplication.getInstance(activity).getIMClientManager();
        // Clears the manager's current call only if it still points at this object, so a call
        // registered since then is kept.
        if (im.getCurrentVideoChattingActivity() == this)
            im.setCurrentVideoChattingActivity(null);
        layoutOfOpr.setVisibility(View.GONE);
        // The duration in whole seconds, shown as mm:ss. For example, 125000 ms gives 125 s,
        // printed as 02:05. Minutes are not capped, so 3700 s prints as 61:40.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        Toast.makeText(activity.getApplicationContext(), MessageFormat.format(
                activity.getString(R.string.vv_voice_talk_over),
                String.format("%02d:%02d", seconds / 60, seconds % 60)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isTalking() {
        return talking;
    }

    @Override
    public View getLayoutOfRealTimeVoiceOpr() {
        return layoutOfOpr;
    }

    @Override
    public void showHint(String hint, boolean alsoToast) {
        viewHint.setText(hint);
        if (alsoToast)
            Toast.makeText(activity.getApplicationContext(), hint, Toast.LENGTH_LONG).show();
    }

    /** The friend ended the talk: it ends here, the chat screen stays. */
    @Override
    public void finish() {
        // tellPeer is false because the end came from the friend, so no typeu 35 is sent back.
        stopNoConfirm(false);
    }

    @Override
    public void switchToVoiceOnly(boolean fromPeer) {
        // Mode switches reach any current call through IVideoActivity; a voice call only logs them
        // and changes nothing.
        Log.w(TAG, "a voice call has no video to switch off");
    }

    @Override
    public void switchToVoiceAndVideo(boolean fromPeer) {
        Log.w(TAG, "a voice call cannot switch to video");
    }
}
