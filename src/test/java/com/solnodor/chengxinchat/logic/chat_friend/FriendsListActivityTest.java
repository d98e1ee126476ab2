package com.solnodor.chengxinchat.logic.chat_friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solnodor.chengxinchat.AppTestSupport;
import com.solnodor.chengxinchat.MyApplication;
import com.solnodor.chengxinchat.R;
import com.solnodor.chengxinchat.utils.IntentFactory;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsListActivityTest extends AppTestSupport {
    static void shot(android.app.Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Gives uid an avatar on the server: a solid picture of that colour, uploaded as the app does. */
    void avatar(String uid, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(MyApplication.HTTP_ROOT + "/rest/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        try (java.io.OutputStream out = c.getOutputStream()) {
            out.write(("--B\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\navatar\r\n--B\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n"
                    + uid + "\r\n--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + uid + ".png\"\r\n\r\n").getBytes("UTF-8"));
            out.write(png.toByteArray());
            out.write("\r\n--B--\r\n".getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void rosterShowsRemarkUnreadCountAndAvatarAndOpensChatOrInfo() throws Exception {
        avatar(U2, Color.BLUE);
        login(U1, P1);
        waitFor(() -> im().getFriendsListProvider().size() > 0);
        try (Peer lina = new Peer(U2, P2)) {
            lina.send(U1, "{\"ty\":0,\"m\":\"你好\"}", 3);
            waitFor(() -> im().getAlarmsProvider().getChatMessageFlagNum(U2) == 1);
        }
        FriendsListActivity tab = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
        ListView list = tab.findViewById(R.id.roster_list_listView);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        ImageView avatar = row.findViewById(R.id.roster_list_avatarView);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(5, 5) == Color.BLUE);
        assertEquals("娜娜", ((TextView) row.findViewById(R.id.roster_list_nicknameView)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.roster_list_flagNumView)).getText().toString());
        shot(tab, "friends");
        row.findViewById(R.id.roster_list_gotochatFL).performClick();
        Intent chat = shadowOf(tab).getNextStartedActivity();
        assertEquals(FriendChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(U2, IntentFactory.parseChatIntent(chat).get(0));
        avatar.performClick();
        Intent[] info = {null};
        waitFor(() -> (info[0] = shadowOf(tab).getNextStartedActivity()) != null);
        assertEquals(U2, ((RosterElementEntity) IntentFactory.parseFriendInfoIntent(info[0]).get(0)).getUser_uid());
    }
}
