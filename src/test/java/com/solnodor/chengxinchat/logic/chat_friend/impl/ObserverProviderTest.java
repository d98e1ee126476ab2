/*
 * Robolectric tests for how friend-side events reach the open screens. A gift body sent from a
 * second IM connection must add one row to the open chat's list and raise a toast, and must raise
 * the toast again once the chat is destroyed and the friends tab is resumed. A friend's link
 * coming up or going down must be logged while a chat is open, and the roster must mark the friend
 * online. Each test logs in first and waits for U2 to be in the roster before any event is
 * checked.
 */
package com.solnodor.chengxinchat.logic.chat_friend.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.gson.Gson;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.chat_friend.FriendChattingActivity;
import com.solnodor.chengxinchat.logic.chat_friend.FriendsListActivity;
import com.solnodor.chengxinchat.logic.chat_root.meta.ChatMsgEntity;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObserverProviderTest extends AppTestSupport {
    /** What GiftsPagerForSend sends: a friend message of ty 3 whose m is the gift's ident. */
    private static String giftOf(String ident) {
        return new Gson().toJson(MsgBodyRoot.constructFriendChatMsgBody(3, U2, U1, ident));
    }

    private static void receiveRose(Peer friend) throws Exception {
        // Sends the gift body to U1 with typeu 3, then blocks until the toast naming the rose
        // appears, so callers can assert as soon as it returns.
        friend.send(U1, giftOf("1"), 3);
        waitFor(() -> ShadowToast.showedToast("收到礼物：玫瑰"));
    }

    @Test
    public void aReceivedGiftShowsInTheChatAndItsNoticeOnTheChatAndTheFriendsTab() throws Exception {
        login(U1, P1);
        try (Peer friend = new Peer(U2, P2)) {
            waitFor(() -> im().getFriendsListProvider().isUserInRoster(U2));
            // The friends tab is set up and paused before the chat opens, which leaves the chat in
            // front; the tab is resumed later for the second half of the test.
            ActivityController<FriendsListActivity> friends = Robolectric.buildActivity(FriendsListActivity.class).setup().pause();
            ActivityController<FriendChattingActivity> opened = Robolectric.buildActivity(FriendChattingActivity.class,
                    IntentFactory.createChatIntent(app(), U2)).setup();
            FriendChattingActivity chat = opened.get();
            ListView list = chat.findViewById(R.id.chatting_list_view_listView);
            // The count is read before the gift arrives, so the assertion checks exactly one new
            // row, and that row sits at index before in the provider's list.
            int before = list.getAdapter().getCount();
            receiveRose(friend);
            assertEquals(before + 1, list.getAdapter().getCount());
            ChatMsgEntity gift = im().getMessagesProvider().getMessages(chat, U2).getDataList().get(before);
            assertEquals(9, gift.getMsgType());
            assertEquals("1", gift.getText());

            // the chat is left: the friends tab, back in front, shows the notice again
            ShadowToast.reset();
            // The chat is destroyed before the tab resumes, so the second toast is checked with
            // only the friends tab in front; the reset above keeps the earlier toast from
            // satisfying the wait.
            opened.pause().stop().destroy();
            friends.resume();
            receiveRose(friend);
        }
    }

    @Test
    public void aFriendsOnAndOfflineChangeReachesTheOpenChat() throws Exception {
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().isUserInRoster(U2));
        Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), U2)).setup();
        // The peer logs in only after the chat is open, so its online change arrives while the
        // chat shows. It is closed explicitly rather than in try-with-resources because closing it
        // is the step under test.
        Peer friend = new Peer(U2, P2);
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "李娜上线了".equals(l.msg)));
        assertTrue(im().getFriendsListProvider().getFriendInfoByUid(U2).isOnline());
        friend.close();
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> "李娜下线了".equals(l.msg)));
    }
}
