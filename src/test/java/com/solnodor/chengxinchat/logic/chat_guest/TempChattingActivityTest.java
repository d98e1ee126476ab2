package com.solnodor.chengxinchat.logic.chat_guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.ChatTestSupport;
import com.solnodor.chengxinchat.logic.sns_friend.FriendInfoActivity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempChattingActivityTest extends ChatTestSupport {
    @Test
    public void strangerGetsTextEmojiPhotoAndVoiceAsTempMessages() throws Exception {
        login(U1, P1);
        try (Peer u3 = new Peer(U3, P3)) {
            RosterElementEntity stranger = new Gson().fromJson("{user_uid:'" + U3 + "',nickname:'王强'}", RosterElementEntity.class);
            FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class, IntentFactory.createFriendInfoIntent(app(), stranger)).setup().get();
            info.findViewById(R.id.btn1).performClick();
            Intent open = shadowOf(info).getNextStartedActivity();
            assertEquals(TempChattingActivity.class.getName(), open.getComponent().getClassName());
            TempChattingActivity a = Robolectric.buildActivity(TempChattingActivity.class, open).setup().get();

            ((EditText) a.findViewById(R.id.temp_chatting_list_view_msgEdit)).setText("你好");
            a.findViewById(R.id.temp_chatting_list_view_sendBtn).performClick();
            String text = body(u3, 43);
            assertTrue(text, text.contains("\"m\":\"你好\"") && text.contains("\"ty\":0") && text.contains(U1));

            a.findViewById(R.id.temp_chatting_list_view_sendImgBtn).performClick();
            tapGrid(a, R.id.temp_chatting_list_view_bottomContentFL1, 2);
            String emoji = body(u3, 43);
            assertTrue(emoji, emoji.contains("emoji3.png") && emoji.contains("\"ty\":1"));

            tapGrid(a, R.id.temp_chatting_list_view_bottomContentFL, 0);
            answerGalleryAndPreview(a);
            String photo = body(u3, 43);
            assertTrue(photo, photo.contains(".jpg") && photo.contains("\"ty\":1"));

            a.findViewById(R.id.temp_chatting_list_view_sendVoiceBtn).performClick();
            recordVoice(a);
            String voice = body(u3, 43);
            assertTrue(voice, voice.contains("\"ty\":2"));
        }
    }
}
