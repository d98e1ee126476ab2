/*
 * Supplies the Observer implementations that screens register with the IM listener or with a
 * roster entity. Incoming call requests become prompts. Video requests, and voice requests that
 * arrive outside the friend's chat, use a non-cancelable RequestPrompt dialog; voice requests
 * inside the chat reuse the call bar in the chat layout. Each prompt registers itself as the
 * listener's abort observer while it is open and removes itself when it is answered or aborted,
 * and reply signals go out on CallSignal tasks. The other observers show a toast for a received
 * gift, and split a friend's status change into an online or offline callback.
 */
package com.solnodor.chengxinchat.logic.chat_friend.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackage;
import com.solnodor.chengxinchat.logic.chat_friend.gift.meta.GiftInPackageMeta;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.solnodor.chengxinchat.logic.chat_friend.utils.RealTimeVoiceMessageHelper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.CallSignal;
import com.solnodor.chengxinchat.logic.chat_friend.vv.IRealTimeVoiceWrapper;
import com.solnodor.chengxinchat.logic.chat_friend.vv.VideoActivityNew;
import com.solnodor.chengxinchat.network.im.ChatTransDataEventListener;
import com.solnodor.chengxinchat.utils.IntentFactory;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * The observers the screens hand to the IM listener (ChatTransDataEventListener) and to
 * RosterElementEntity: incoming call requests, received gifts, friends going on or offline.
 */
public class ObserverProvider {

    /**
     * Looked up on every use rather than kept, so each registration goes to whatever listener the
     * IM client manager returns at that moment.
     */
    private static ChatTransDataEventListener transDataListener(Activity activity) {
        return MyApplication.getInstance(activity).getIMClientManager().getTransDataListener();
    }

    /**
     * An incoming video call request (typeu 17, the friend's uid): accept sends 19 and opens the
     * video screen, reject sends 20; the caller giving up (18) closes the prompt.
     */
    public static class VideoChatRequestObserver implements Observer {
        /**
         * Used as the dialog's context and for starting the video screen.
         */
        private final Activity activity;

        public VideoChatRequestObserver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void update(Observable o, Object data) {
            // The observable delivers the requesting friend's uid as the data.
            final String uid = (String) data;
            new RequestPrompt(activity, uid, R.string.vv_accept, R.string.vv_video_request_aborted) {
                @Override
                protected void setAbortObserver(ChatTransDataEventListener tdl, Observer abortObserver) {
                    // While the prompt is open it sits in the listener's video-call slot, so later
                    // notifications there reach RequestPrompt.update and close the prompt when
                    // their uid matches.
                    tdl.setVideoCallComeObserver(abortObserver);
                }

                @Override
                protected void accept() {
                    // The accept signal goes out on a background task, and the video screen opens
                    // at once without waiting for the send result.
                    new CallSignal() {
                        @Override
                        protected int send() {
                            return MessageHelper.sendVideoAndVoiceRequest$Accept_to$a(activity, uid);
                        }
                    }.execute();
                    // EXTRA_FRIEND_UID tells VideoActivityNew which friend the call is with.
                    activity.startActivity(new Intent(activity, VideoActivityNew.class)
                            .putExtra(VideoActivityNew.EXTRA_FRIEND_UID, uid));
                }

                @Override
                protected void reject() {
                    new CallSignal() {
                        @Override
                        protected int send() {
                            return MessageHelper.sendVideoAndVoiceRequest$Reject_to$a(activity, uid);
                        }
                    }.execute();
                }
            }.show(MessageFormat.format(activity.getString(R.string.vv_video_request_hint),
                    VideoActivityNew.getFriendName(activity, uid)));
        }
    }

    /**
     * An incoming voice call request (typeu 31) while no chat with the friend is open: the
     * prompt opens that chat, where the call is answered; reject sends 34; the caller giving up
     * (32) closes the prompt.
     */
    public static class RealTimeVoiceChatRequestForNotInChatUIObserver implements Observer {
        private final Activity activity;

        public RealTimeVoiceChatRequestForNotInChatUIObserver(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void update(Observable o, Object data) {
            final String uid = (String) data;
            // Accepting here sends no accept signal; it only opens the friend's chat, where the
            // call bar takes over the request.
            new RequestPrompt(activity, uid, R.string.vv_go_to_answer, R.string.vv_voice_request_aborted) {
                @Override
                protected void setAbortObserver(ChatTransDataEventListener tdl, Observer abortObserver) {
                    tdl.setRealTimeVoiceCallComeObserver(abortObserver);
                }

                @Override
                protected void accept() {
                    activity.startActivity(IntentFactory.createChatIntent(activity, uid, true, System.currentTimeMillis()));
                }

                @Override
                protected void reject() {
                    sendVoiceReject(activity, uid);
                }
            }.show(MessageFormat.format(activity.getString(R.string.vv_voice_request_hint),
                    VideoActivityNew.getFriendName(activity, uid)));
        }
    }

    /**
     * An incoming voice call request (typeu 31) in the friend's chat: the call bar asks; accept
     * starts the talk (the caller hears it from the AV SDK), reject sends 34; the caller giving
     * up (32) hides the bar.
     */
    public static class RealTimeVoiceChatRequestObserver implements Observer {
        private final Activity activity;
        private final View oprLayout;
        private final IRealTimeVoiceWrapper realTimeVoiceWrapper;

        public RealTimeVoiceChatRequestObserver(Activity activity, View oprLayout, IRealTimeVoiceWrapper realTimeVoiceWrapper) {
            this.activity = activity;
            this.oprLayout = oprLayout;
            this.realTimeVoiceWrapper = realTimeVoiceWrapper;
        }

        @Override
        public void update(Observable o, Object data) {
            final String uid = (String) data;
            // Closes the bar only when the abort carries this request's uid. Aborts for other uids
            // are ignored and leave this observer registered.
            final Observer abortObserver = new Observer() {
                @Override
                public void update(Observable o, Object abortedUid) {
                    if (uid.equals(abortedUid)) {
                        // The observer removes itself before hiding the bar, so further
                        // notifications on that slot no longer reach it.
                        transDataListener(activity).setRealTimeVoiceCallComeObserver(null);
                        oprLayout.setVisibility(View.GONE);
                        Toast.makeText(activity.getApplicationContext(), R.string.vv_voice_request_aborted, Toast.LENGTH_LONG).show();
                    }
                }
            };
            ((TextView) oprLayout.findViewById(R.id.vv_realtime_voice_hintView)).setText(MessageFormat.format(
                    activity.getString(R.string.vv_voice_request_hint), VideoActivityNew.getFriendName(activity, uid)));
            // The bar is reset to its request state each time: accept and reject are visible and
            // hangup is gone.
            View btnAccept = oprLayout.findViewById(R.id.vv_realtime_voice_acceptBtn);
            View btnReject = oprLayout.findViewById(R.id.vv_realtime_voice_rejectBtn);
            btnAccept.setVisibility(View.VISIBLE);
            btnReject.setVisibility(View.VISIBLE);
            oprLayout.findViewById(R.id.vv_realtime_voice_hangupBtn).setVisibility(View.GONE);
            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The abort observer is removed before the talk starts, so a later
                    // notification on that slot no longer hides the bar.
                    transDataListener(activity).setRealTimeVoiceCallComeObserver(null);
                    realTimeVoiceWrapper.start(false, uid, -1);
                }
            });
            btnReject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reject removes the observer, hides the bar and sends the reject signal, in
                    // that order, so an abort that races the click finds nothing registered.
                    transDataListener(activity).setRealTimeVoiceCallComeObserver(null);
                    oprLayout.setVisibility(View.GONE);
                    sendVoiceReject(activity, uid);
                }
            });
            // Registered only after the buttons are wired, and the bar is shown last.
            transDataListener(activity).setRealTimeVoiceCallComeObserver(abortObserver);
            oprLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by both voice observers. It sends the reject signal on a background CallSignal task,
     * and the result is not shown to the user.
     */
    private static void sendVoiceReject(final Activity activity, final String uid) {
        new CallSignal() {
            @Override
            protected int send() {
                return RealTimeVoiceMessageHelper.sendRealTimeVoiceRequest$Reject_to$a(activity, uid);
            }
        }.execute();
    }

    /**
     * A prompt for one incoming call request, answered by accept() or reject(). While it is up
     * it is the listener's abort observer, so the caller giving up closes it.
     */
    private static abstract class RequestPrompt implements DialogInterface.OnClickListener, Observer {
        protected final Activity activity;
        private final String uid;
        private final int acceptText;
        private final int abortedHint;
        /**
         * Set by show and dismissed in update, so show must run before any abort can arrive.
         */
        private AlertDialog dialog;

        RequestPrompt(Activity activity, String uid, int acceptText, int abortedHint) {
            this.activity = activity;
            this.uid = uid;
            this.acceptText = acceptText;
            this.abortedHint = abortedHint;
        }

        protected abstract void setAbortObserver(ChatTransDataEventListener tdl, Observer abortObserver);

        protected abstract void accept();

        protected abstract void reject();

        void show(String message) {
            // The dialog is built and shown before the prompt registers as abort observer, so
            // update never meets a null dialog. setCancelable(false) leaves the two buttons or an
            // abort as the only ways to close it.
            dialog = new AlertDialog.Builder(activity).setMessage(message)
                    .setPositiveButton(acceptText, this).setNegativeButton(R.string.vv_reject, this)
                    .setCancelable(false).show();
            setAbortObserver(transDataListener(activity), this);
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            // Deregistering first means an abort arriving after the user's choice neither
            // dismisses again nor shows the aborted toast.
            setAbortObserver(transDataListener(activity), null);
            // Any other button, which here is only the negative reject button, counts as a reject.
            if (which == DialogInterface.BUTTON_POSITIVE)
                accept();
            else
                reject();
        }

        /** The caller gave up (its uid). */
        @Override
        public void update(Observable o, Object abortedUid) {
            // An abort for a different uid leaves the prompt open and still registered.
            if (uid.equals(abortedUid)) {
                setAbortObserver(transDataListener(activity), null);
                dialog.dismiss();
                Toast.makeText(activity.getApplicationContext(), abortedHint, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A gift received from a friend (update gets Object[]{gift ident, the user's gift package}):
     * tells the user which gift it is (its name once the package holds it). Built in field initialisers,
     * so it touches no view until a gift comes.
     */
    public static class ReceivedGiftObserverForCommonUI implements Observer {
        private final Activity activity;

        public ReceivedGiftObserverForCommonUI(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void update(Observable o, Object data) {
            // data is a two-element Object[]: index 0 is the gift ident string and index 1 is the
            // user's GiftInPackageMeta.
            Object[] identAndPackage = (Object[]) data;
            String ident = (String) identAndPackage[0];
            // The package lookup by ident gives the display name. If the package does not hold
            // that gift, the raw ident is shown instead.
            GiftInPackage gift = ((GiftInPackageMeta) identAndPackage[1]).getGiftInPackage(ident);
            Toast.makeText(activity.getApplicationContext(), MessageFormat.format(
                    activity.getString(R.string.vv_received_gift), gift != null ? gift.getGift_name() : ident),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A friend went online or offline: RosterElementEntity hands the changed friend to its
     * live-status observer.
     */
    public static abstract class FriendLiveStatusChangeObs implements Observer {
        @Override
        public void update(Observable o, Object data) {
            // The observable passes the changed RosterElementEntity. isOnline picks the callback,
            // and each callback gets the nickname and the uid.
            RosterElementEntity friend = (RosterElementEntity) data;
            if (friend.isOnline())
                fireOnline(friend.getNickname(), friend.getUser_uid());
            else
                fireOffline(friend.getNickname(), friend.getUser_uid());
        }

        protected abstract void fireOnline(String nickName, String friendUid);

        protected abstract void fireOffline(String nickName, String friendUid);
    }
}
