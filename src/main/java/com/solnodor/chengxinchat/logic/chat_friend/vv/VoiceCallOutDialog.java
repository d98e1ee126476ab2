/*
 * Subclassed on the caller's side to wait for a voice call's answer. The accept, the rejection and
 * the hang-up all end in dismiss. The dismiss listener removes the observer, if it is still this
 * one, and then calls fireEndExtra.
 */
package com.solnodor.chengxinchat.logic.chat_friend.vv;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.solnodor.chengxinchat.network.im.ChatTransDataEventListener;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * Calling a friend by voice: shown while the request (typeu 31) waits for the answer. The
 * friend's accept (the AV SDK's event 2) calls fireWhenFriendAccept; a rejection (34) closes it;
 * hanging up withdraws the request (32). fireEndExtra runs whenever it closes.
 */
public abstract class VoiceCallOutDialog extends Dialog {
    private final Activity activity;
    private final String friendUid;

    /** The friend's answer: 1 accepted, 0 rejected. */
    private final Observer callOutObserver = new Observer() {
        @Override
        public void update(Observable o, Object answer) {
            // Any answer other than the Integer 1, null included, is handled as a rejection.
            if (Integer.valueOf(1).equals(answer)) {
                // dismiss leads to the dismiss listener, which removes this observer and runs
                // fireEndExtra; starting the talk is left to the subclass.
                dismiss();
                fireWhenFriendAccept();
            } else {
                Toast.makeText(activity.getApplicationContext(), R.string.vv_voice_call_rejected, Toast.LENGTH_LONG).show();
                dismiss();
            }
        }
    };

    public VoiceCallOutDialog(Activity activity, final String friendUid) {
        super(activity);
        this.activity = activity;
        this.friendUid = friendUid;
        setContentView(R.layout.vv_voice_call_out);
        // Not cancelable, so back or a touch outside cannot close the dialog without sending the
        // abort (32). The user's way out is the hang-up button.
        setCancelable(false);
        ((TextView) findViewById(R.id.vv_voice_call_out_hintView)).setText(MessageFormat.format(
                activity.getString(R.string.vv_voice_call_out_waiting), VideoActivityNew.getFriendName(activity, friendUid)));
        findViewById(R.id.vv_voice_call_out_hangupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new CallSignal() {
                    @Override
                    protected int send() {
                        return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Abort_from$a(VoiceCallOutDialog.this.activity, friendUid);
                    }
                }.execute();
                // Closes right away; the abort goes out in the background, and a failed send is
                // only logged.
                dismiss();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ChatTransDataEventListener tdl = MyApplication.getInstance(VoiceCallOutDialog.this.activity)
                        .getIMClientManager().getTransDataListener();
                // Clears the slot only if it still holds this dialog's observer, so a newer
                // dialog's observer is left alone.
                if (tdl.getRealTimeVoiceCallOutObserver() == callOutObserver)
                    tdl.setRealTimeVoiceCallOutObserver(null);
                fireEndExtra();
            }
        });
    }

    /** The friend accepted: start talking. */
    protected abstract void fireWhenFriendAccept();

    /** Runs when the dialog closes, whatever the answer. */
    protected abstract void fireEndExtra();

    @Override
    public void show() {
        // Registered before the dialog appears and before the request is sent, so an answer that
        // arrives quickly finds the observer.
        MyApplication.getInstance(activity).getIMClientManager().getTransDataListener()
                .setRealTimeVoiceCallOutObserver(callOutObserver);
        super.show();
        new CallSignal() {
            @Override
            protected int send() {
                return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Requestting_from$a(activity, friendUid);
            }
        }.execute();
    }
}
