package com.solnodor.chengxinchat.logic.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.logic.alarm.AlarmsActivity;
import com.solnodor.chengxinchat.logic.chat_friend.FriendsListActivity;
import com.solnodor.chengxinchat.logic.destination.DestinationActivity;
import com.solnodor.chengxinchat.logic.more.MoreActivity;
import com.solnodor.chengxinchat.logic.yaoyue.YaoyueActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {
    @Test
    public void rightPasswordOpensThePortalWithFiveTabsAndLoadsTheRoster() {
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, login(U1, P1)).setup().get();
        String[] tags = {"邀约", "好友", "聊天", "目的地", "我"};
        Class<?>[] screens = {YaoyueActivity.class, FriendsListActivity.class, AlarmsActivity.class,
                DestinationActivity.class, MoreActivity.class};
        for (int i = 0; i < tags.length; i++) {
            TabHost.TabSpec spec = shadowOf(portal.getTabHost()).getSpecByTag(tags[i]);
            TextView text = shadowOf(spec).getIndicatorAsView().findViewById(R.id.main_portal_tab_item_textView);
            assertEquals(tags[i], text.getText().toString());
            assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
        }
        assertEquals(U1, MyApplication.ID);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        assertTrue(im().getFriendsListProvider().isUserInRoster(U2));
    }
}
