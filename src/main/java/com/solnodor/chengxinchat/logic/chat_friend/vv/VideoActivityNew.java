/*
 * Shows one video call as an Activity and drives it with IM signals. onCreate registers the
 * activity as the IM manager's current call and as its link observer. As caller it also registers
 * videoCallOutObserver and sends the request, and startTalk runs on the friend's accept; as callee
 * startTalk runs at once. The hang-up button and back both go through hangUp, which chooses the
 * signal by whether the talk began and then finishes. onDestroy removes each registration only if
 * it still points at this activity's own object.
 */
package com.solnodor.chengxinchat.logic.chat_friend.vv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.IMClientManager;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.utils.MessageHelper;
import com.vc.opengl.GLView;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

/**
 * The video call with a friend. As caller (IntentFactory.createVideoCallOutIntent) it sends the
 * request (typeu 17) and waits for the answer (19 / 20, or the AV SDK's accept); as callee it
 * is opened once the request is accepted. Either side may switch to voice only and back
 * (15 / 16) and hang up (14, or 18 while the request is still unanswered).
 */
public class VideoActivityNew extends Activity implements IVideoActivity {
    /** Extras, as IntentFactory.createVideoCallOutIntent writes them. */
    public static final String EXTRA_FRIEND_UID = "friendUid";
    /**
     * Read with default false, so an intent without this extra opens the screen as callee and
     * starts talking at once.
     */
    public static final String EXTRA_AS_CALLER = "callOut";

    /** IM link events during a call (ChatBaseEventListener). */
    public interface BaseEventForVideoChatObserver {
        void onChatLinkCloseMessage_atVideoChatting(int errorCode);

        void onChatLoginMessage_atVideoChatting(int code);
    }

    private GLView glView;
    private TextView viewHint;
    private TextView viewVoiceOnly;
    private Button btnSwitch;

    private String friendUid;
    private boolean talking = false;
    /**
     * Decides which way the switch button goes. It starts true because the call opens with video.
     */
    private boolean videoOn = true;

    /** The friend's answer to my request: 1 accepted, 0 rejected. */
    private final Observer videoCallOutObserver = new Observer() {
        @Override
        public void update(Observable o, Object answer) {
            // Integer.valueOf(1).equals(answer) is false for null or for any answer that is not an
            // Integer, so all of those are handled as a rejection.
            if (Integer.valueOf(1).equals(answer)) {
                startTalk();
            } else {
                showHint(getString(R.string.vv_video_call_rejected), true);
                // finish leads to onDestroy, which drops this observer and the current-call
                // registration.
                finish();
            }
        }
    };

    private final BaseEventForVideoChatObserver baseEventObserver = new BaseEventForVideoChatObserver() {
        @Override
        public void onChatLinkCloseMessage_atVideoChatting(int errorCode) {
            // The toast keeps the hint visible even if the screen closes; the call itself is not
            // ended here.
            showHint(getString(R.string.vv_link_closed), true);
        }

        @Override
        public void onChatLoginMessage_atVideoChatting(int code) {
            // Only code 0 shows the link-restored hint; any other login code changes nothing on
            // screen.
            if (code == 0)
                showHint(getString(R.string.vv_link_ok), false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vv_video_chat);
        glView = (GLView) findViewById(R.id.vv_video_chat_glView);
        viewHint = (TextView) findViewById(R.id.vv_video_chat_hintView);
        viewVoiceOnly = (TextView) findViewById(R.id.vv_video_chat_voiceOnlyView);
        btnSwitch = (Button) findViewById(R.id.vv_video_chat_switchBtn);
        friendUid = getIntent().getStringExtra(EXTRA_FRIEND_UID);

        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoOn)
                    switchToVoiceOnly(false);
                else
                    switchToVoiceAndVideo(false);
            }
        });
        findViewById(R.id.vv_video_chat_hangupBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        IMClientManager im = MyApplication.getInstance(this).getIMClientManager();
        // Registered before the request goes out below, so a reply or end that arrives quickly
        // finds a listener.
        im.setCurrentVideoChattingActivity(this);
        im.getBaseEventListener().setBaseEventForVideoChatObserver(baseEventObserver);
        if (getIntent().getBooleanExtra(EXTRA_AS_CALLER, false)) {
            im.getTransDataListener().setVideoCallOutObserver(videoCallOutObserver);
            viewHint.setText(MessageFormat.format(getString(R.string.vv_video_call_waiting), getFriendName(this, friendUid)));
            new CallSignal() {
                @Override
                protected int send() {
                    return MessageHelper.sendVideoAndVoiceRequest$Requestting_from$a(VideoActivityNew.this, friendUid);
                }
            }.execute();
        } else {
            startTalk();
        }
    }

    private void startTalk() {
        talking = true;
        viewHint.setText(MessageFormat.format(getString(R.string.vv_video_talking), getFriendName(this, friendUid)));
        btnSwitch.setVisibility(View.VISIBLE);
        // Starts the GL renderer. switchToVoiceOnly and onDestroy stop it with onStoped, and
        // switchToVoiceAndVideo restarts it.
        glView.getRender().onStarted();
    }

    /** Hang up: the end of the talk (14), or the request withdrawn (18) while unanswered. */
    private void hangUp() {
        // Read on the UI thread before the background send, so the choice between 14 and 18 is
        // fixed at the moment of hang-up.
        final boolean wasTalking = talking;
        new CallSignal() {
            @Override
            protected int send() {
                return wasTalking
                        ? MessageHelper.sendVideoAndVoice$EndChatting_from$a(VideoActivityNew.this, friendUid)
                        : MessageHelper.sendVideoAndVoiceRequest$Abort_from$a(VideoActivityNew.this, friendUid);
            }
        }.execute();
        // The screen closes at once without waiting for the signal; a failed send is only logged
        // by CallSignal.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes through hangUp, so leaving this way sends the same signal as the button.
        hangUp();
    }

    @Override
    public void showHint(String hint, boolean alsoToast) {
        viewHint.setText(hint);
        if (alsoToast)
            Toast.makeText(getApplicationContext(), hint, Toast.LENGTH_LONG).show();
    }

    @Override
    public void switchToVoiceOnly(boolean fromPeer) {
        videoOn = false;
        // Rendering stops before the view is hidden. The reverse switch makes the view visible
        // first and then restarts rendering.
        glView.getRender().onStoped();
        glView.setVisibility(View.GONE);
        viewVoiceOnly.setVisibility(View.VISIBLE);
        btnSwitch.setText(R.string.vv_switch_to_video);
        // fromPeer true means the friend made the switch, so sending a switch signal back is
        // skipped; otherwise the two sides would echo each other.
        if (!fromPeer) {
            new CallSignal() {
                @Override
                protected int send() {
                    return MessageHelper.sendVideoAndVoice$SwitchToVoiceOnly_from$a(VideoActivityNew.this, friendUid);
                }
            }.execute();
        }
    }

    @Override
    public void switchToVoiceAndVideo(boolean fromPeer) {
        videoOn = true;
        glView.setVisibility(View.VISIBLE);
        viewVoiceOnly.setVisibility(View.GONE);
        btnSwitch.setText(R.string.vv_switch_to_voice);
        glView.getRender().onStarted();
        if (!fromPeer) {
            new CallSignal() {
                @Override
                protected int send() {
                    return MessageHelper.sendVideoAndVoice$SwitchToVoiceAndVideo_from$a(VideoActivityNew.this, friendUid);
                }
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity's resume and pause on to the GLView.
        glView.onResume();
    }

    @Override
    protected void onPause() {
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        IMClientManager im = MyApplication.getInstance(this).getIMClientManager();
        // Each registration is cleared only when it still points at this activity's own object, so
        // a newer call screen that registered since is left in place.
        if (im.getCurrentVideoChattingActivity() == this)
            im.setCurrentVideoChattingActivity(null);
        if (im.getTransDataListener().getVideoCallOutObserver() == videoCallOutObserver)
            im.getTransDataListener().setVideoCallOutObserver(null);
        if (im.getBaseEventListener().getBaseEventForVideoChatObserver() == baseEventObserver)
            im.getBaseEventListener().setBaseEventForVideoChatObserver(null);
        glView.getRender().onStoped();
        super.onDestroy();
    }

    /** The friend as the user knows them: the remark, else the nickname, else the uid. */
    public static String getFriendName(Context context, String uid) {
        // REMARKS may be null, and a remark that is null or an empty string falls through to the
        // roster. A uid with no remark and no roster entry comes back as the uid itself.
        Object remark = MyApplication.REMARKS == null ? null : MyApplication.REMARKS.get(uid);
        if (remark != null && !String.valueOf(remark).equals(""))
            return String.valueOf(remark);
        RosterElementEntity ree = MyApplication.getInstance(context).getIMClientManager()
                .getFriendsListProvider().getFriendInfoByUid(uid);
        return ree != null ? ree.getNickname() : uid;
    }
}
