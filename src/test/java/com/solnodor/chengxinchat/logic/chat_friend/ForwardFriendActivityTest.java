/*
 * Robolectric test that ForwardFriendActivity sends a text or image message to a chosen friend
 * once a confirm dialog is accepted. forward() opens the screen with the message in the "msg"
 * extra and waits for the two roster rows. It then taps the row showing the remark, confirms the
 * "forward" dialog and waits for the screen to finish. It returns what U3's Peer receives next.
 * The test logs in as U2 after giving U1 a blue avatar, forwards both kinds of message and checks
 * the stored copy in U2's history with U3.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForwardFriendActivityTest extends AppTestSupport {
    /** Forwards the message to 王强 (remark 强哥) with the confirm dialog; answers what he gets. */
    private MsgBodyRoot forward(ChatMsgEntity message, Peer wang) throws Exception {
        ForwardFriendActivity screen = Robolectric.buildActivity(ForwardFriendActivity.class,
                new Intent().putExtra("msg", message)).setup().get();
        ListView list = screen.findViewById(R.id.roster_list_listView);
        // U2's roster holds two friends, so two laid-out rows mean the list is ready to be
        // searched.
        waitFor(() -> list.getChildCount() == 2);
        assertFalse(recycledRowKeepsTheAvatar(list, Color.BLUE));
        for (int i = 0; i < 2; i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.roster_list_nicknameView)).getText().toString().equals("强哥"))
                list.getChildAt(i).findViewById(R.id.roster_list_gotochatFL).performClick();
        // Running pending transactions makes the confirm DialogFragment findable by its "forward"
        // tag at once.
        screen.getSupportFragmentManager().executePendingTransactions();
        DialogFragment confirm = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("forward");
        assertEquals("确定转发给：王强？", ((TextView) confirm.getView().findViewById(R.id.dialog_title)).getText().toString());
        confirm.getView().findViewById(R.id.btn_confirm).performClick();
        // The screen finishes after the send, so the peer's packet can be read next.
        waitFor(screen::isFinishing);
        return MsgBodyRoot.parseFromSender(wang.next(Protocal.TYPE_DATA, 3).dataContent);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textAndImageGoToTheChosenFriendAfterConfirm() throws Exception {
        avatar(U1, Color.BLUE);
        login(U2, P2);
        waitFor(() -> im().getFriendsListProvider().size() == 2);
        try (Peer wang = new Peer(U3, P3)) {
            MsgBodyRoot text = forward(ChatMsgEntity.createChatMsgEntity_COME_TEXT("张伟", "明天见", 0), wang);
            assertEquals(0, text.getTy());
            assertEquals("明天见", text.getM());
            MsgBodyRoot image = forward(ChatMsgEntity.createChatMsgEntity_COME_IMAGE("张伟", "photo1.jpg", 0), wang);
            // A text arrives with ty 0, and an image with ty 1 and the file name as its body.
            assertEquals(1, image.getTy());
            assertEquals("photo1.jpg", image.getM());
            List<ChatMsgEntity> kept = im().getMessagesProvider().getMessages(app(), U3).getDataList();
            ChatMsgEntity last = kept.get(kept.size() - 1);
            // The forwarded image is also kept locally as the last message, with msgType 4 and the
            // file name as its text.
            assertTrue(last.getMsgType() == 4 && "photo1.jpg".equals(last.getText()));
        }
    }
}
