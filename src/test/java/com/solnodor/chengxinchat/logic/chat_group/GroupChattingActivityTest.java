package com.solnodor.chengxinchat.logic.chat_group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.utils.IntentFactory;

import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupChattingActivityTest extends AppTestSupport {
    @Test
    public void textReachesEveryOtherMember() throws Exception {
        login(U1, P1);
        waitFor(() -> im().getGroupsProvider().getGroupInfoByGid("100001") != null);
        try (Peer u2 = new Peer(U2, P2); Peer u3 = new Peer(U3, P3)) {
            GroupChattingActivity a = Robolectric.buildActivity(GroupChattingActivity.class,
                    IntentFactory.createGroupChatIntent(app(), "100001", "x")).setup().get();
            TextView count = a.findViewById(R.id.group_member);
            waitFor(() -> count.getText().toString().equals("(3)"));
            assertEquals("乘信车友群", ((TextView) a.findViewById(R.id.multi_chatting_list_view_titileView)).getText().toString());
            ((EditText) a.findViewById(R.id.multi_chatting_list_view_msgEdit)).setText("大家好");
            a.findViewById(R.id.multi_chatting_list_view_sendBtn).performClick();
            Protocal p2 = u2.next(Protocal.TYPE_DATA, 45), p3 = u3.next(Protocal.TYPE_DATA, 45);
            assertTrue(p2.dataContent, p2.dataContent.contains("大家好"));
            assertTrue(p3.dataContent.contains("大家好"));
        }
    }

    @Test
    public void worldChannelEmojiReachesEveryOnlineUser() throws Exception {
        login(U1, P1);
        try (Peer u4 = new Peer("13800000004", "456789")) {
            GroupChattingActivity a = Robolectric.buildActivity(GroupChattingActivity.class,
                    IntentFactory.createGroupChatIntent(app(), "-1", "世界频道")).setup().get();
            a.findViewById(R.id.multi_chatting_list_view_sendImgBtn).performClick();
            android.widget.FrameLayout fl = a.findViewById(R.id.multi_chatting_list_view_bottomContentFL1);
            ((com.eva.android.widget.SimpleGridView) fl.getChildAt(0)).getGridview().performItemClick(null, 0, 0);
            System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            Protocal p = u4.next(Protocal.TYPE_DATA, 45);
            System.out.println("GOT " + p.dataContent);
        }
    }
}
