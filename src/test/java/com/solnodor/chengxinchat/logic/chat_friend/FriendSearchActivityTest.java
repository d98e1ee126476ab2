/*
 * Robolectric test of FriendSearchActivity, run logged in as U2 with a roster of two friends. It
 * types a series of queries into the search box and checks how many rows the list shows and which
 * name the single hit displays. It also checks that a row bound again to another friend drops the
 * earlier avatar, and that tapping a hit's chat area starts an intent whose first parsed value is
 * U1.
 */
package com.solnodor.chengxinchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.utils.IntentFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class FriendSearchActivityTest extends AppTestSupport {
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typingFiltersByRemarkElseNicknameAndAHitOpensTheChat() throws Exception {
        avatar(U1, Color.BLUE);
        login(U2, P2);
        waitFor(() -> im().getFriendsListProvider().size() == 2);
        FriendSearchActivity search = Robolectric.buildActivity(FriendSearchActivity.class).setup().get();
        EditText box = search.findViewById(R.id.edittext);
        ListView list = search.findViewById(R.id.roster_list_listView);
        // 王强 has the remark 强哥, which hides his nickname; 张伟 has none
        String[][] cases = {{"王", ""}, {"强哥", "强哥"}, {"张", "张伟"}, {"", ""}};
        // Each case pairs a query with the name the list must show. An empty expectation means the
        // list must end with no rows, which is what the empty query and a query matching only a
        // nickname hidden by a remark both yield.
        for (String[] c : cases) {
            box.setText(c[0]);
            // The ternary turns the expectation into a row count: the second case needs one row
            // and the first needs none. waitFor polls, so a filter applied after setText returns
            // still passes.
            waitFor(() -> list.getChildCount() == (c[1].isEmpty() ? 0 : 1));
            if (!c[1].isEmpty())
                assertEquals(c[1], ((TextView) list.getChildAt(0).findViewById(R.id.roster_list_nicknameView)).getText().toString());
        }
        box.setText("张");
        // Waits until the hit carries the blue avatar set up for U1 first, so the next step starts
        // from a row whose image is already bound.
        waitFor(() -> list.getChildCount() == 1 && avatarShows(list.getChildAt(0), Color.BLUE));
        // the row's view is bound again to 王强, who has no avatar
        box.setText("强哥");
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.roster_list_nicknameView)).getText().toString().equals("强哥"));
        // Once the row shows the remark, its image must no longer be the blue one.
        assertFalse(avatarShows(list.getChildAt(0), Color.BLUE));
        box.setText("张");
        waitFor(() -> list.getChildCount() == 1);
        // Clicking the hit's chat frame must start an activity whose parsed chat intent names U1
        // first.
        list.getChildAt(0).findViewById(R.id.roster_list_gotochatFL).performClick();
        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(U1, IntentFactory.parseChatIntent(chat).get(0));
    }
}
