/*
 * Shared base for the app's Robolectric tests. Before each test it starts a ChatServer on free
 * ports, points MyApplication's HTTP root and IM host and port at it, and binds GeniusService.
 * After each test it logs the IM SDK out and stops the server. The helpers drive the app as a user
 * would: login fills and submits the login screen, avatar uploads a solid picture, waitFor spins
 * the main looper, and Peer opens a raw line-based IM link for a second user. MyApplication's
 * static fields are rewritten for every test, so each test gets the current server's addresses.
 */
package com.solnodor.chengxinchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.solnodor.chengxinchat.logic.launch.LoginActivity;
import com.solnodor.chengxinchat.logic.launch.PortalActivity;
import com.solnodor.chengxinchat.service.GeniusService;

import net.openmob.mobileimsdk.android.ClientCoreSDK;
import net.openmob.mobileimsdk.server.protocal.Protocal;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ChatServer;

/** Base of the app's tests: the server stand-in in-process on free ports, the app pointed at it. */
public abstract class AppTestSupport {
    /**
     * Uid and password pairs that the tests log in with, against the server seeded from
     * ChatServer.DEFAULT_SEED.
     */
    public static final String U1 = "13800000001", P1 = "123456";
    public static final String U2 = "13800000002", P2 = "234567";
    public static final String U3 = "13800000003", P3 = "345678";

    protected ChatServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 for both HTTP and IM asks for free ports. The ports actually chosen are read back
        // through httpPort and imPort.
        server = ChatServer.start(0, 0, ChatServer.DEFAULT_SEED);
        MyApplication.HTTP_ROOT = "http://127.0.0.1:" + server.httpPort();
        MyApplication.IM_SERVER_HOST = "127.0.0.1";
        MyApplication.IM_SERVER_PORT = server.imPort();
        // the host binds the app's own service as Android would
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), GeniusService.class),
                Robolectric.setupService(GeniusService.class).onBind(null));
    }

    @After
    public void stopServer() {
        // The SDK is logged out before the server stops, so the next test's login starts from a
        // logged-out client.
        ClientCoreSDK.getInstance().logout();
        server.stop();
    }

    /** Gives uid an avatar on the server: a solid picture of that colour, uploaded as a user's. */
    protected static void avatar(String uid, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        HttpURLConnection c = (HttpURLConnection) new URL(MyApplication.HTTP_ROOT + "/rest/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
        // The body holds kind=avatar, then uid, then the file part, whose PNG bytes go straight
        // onto the stream. The final --B-- closes the body.
        String part = "\r\n--B\r\nContent-Disposition: form-data; name=";
        try (OutputStream out = c.getOutputStream()) {
            out.write((part + "\"kind\"\r\n\r\navatar" + part + "\"uid\"\r\n\r\n" + uid + part + "\"file\"; filename=\"a.png\"\r\n\r\n").getBytes("UTF-8"));
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.write("\r\n--B--\r\n".getBytes("UTF-8"));
        }
        // Reading the response code completes the request. Any status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
    }

    /** Whether the row's avatar shows the colour given by {@link #avatar}. */
    protected static boolean avatarShows(View row, int color) {
        Drawable d = ((ImageView) row.findViewById(R.id.roster_list_avatarView)).getDrawable();
        // The picture is one solid colour, so pixel (5,5) stands for all of it. A drawable that is
        // not a BitmapDrawable counts as not showing the colour.
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(5, 5) == color;
    }

    /** Binds the row without the avatar on the shown row of a two-row list that has it: whether that view still shows the colour. */
    protected static boolean recycledRowKeepsTheAvatar(ListView list, int color) {
        // Waits until one of the two rows has loaded the coloured avatar.
        waitFor(() -> avatarShows(list.getChildAt(0), color) || avatarShows(list.getChildAt(1), color));
        int shown = avatarShows(list.getChildAt(0), color) ? 0 : 1;
        View row = list.getChildAt(shown);
        // The view that shows the avatar is rebound as convertView for the other position, which
        // has no avatar. A true result means the adapter left the old picture on the recycled
        // view.
        list.getAdapter().getView(1 - shown, row, list);
        return avatarShows(row, color);
    }

    protected static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    protected static IMClientManager im() {
        return app().getIMClientManager();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        // Each turn first idles the main looper so posted work runs, then checks the condition.
        // The 20 ms sleep gives background threads time, and after 10 s the assertion fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Logs in through the login screen as a user would; returns the intent that opens the portal. */
    protected static Intent login(String uid, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_form_uidEdit)).setText(uid);
        ((EditText) login.findViewById(R.id.login_form_passwordEdit)).setText(password);
        login.findViewById(R.id.login_form_loginBtn).performClick();
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes the
        // intent from the queue, so it can be read only once.
        Intent[] next = {null};
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(PortalActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** A second user's IM client: a plain link to the relay, as the SDK speaks it. */
    protected class Peer implements AutoCloseable {
        private final Gson gson = new Gson();
        private final Socket socket;
        private final Writer out;
        public final String uid;
        public final BlockingQueue<Protocal> received = new LinkedBlockingQueue<>();

        public Peer(String uid, String password) throws Exception {
            this.uid = uid;
            socket = new Socket("127.0.0.1", server.imPort());
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The reader thread turns each incoming line into a Protocal. It is a daemon, so it
            // never keeps the test JVM alive. Any exception, such as the socket closing, ends it.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; )
                        received.add(gson.fromJson(line, Protocal.class));
                } catch (Exception e) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Login sends a LOGIN frame to "0" with the password as its data. The server's answer
            // must carry "0" as its data content.
            write(new Protocal(Protocal.TYPE_LOGIN, uid, "0", password, null, 0));
            assertEquals("0", next(Protocal.TYPE_LOGIN, 0).dataContent);
        }

        public void send(String to, String data, int typeu) throws Exception {
            write(new Protocal(Protocal.TYPE_DATA, uid, to, data, Protocal.genFingerPrint(), typeu));
        }

        /**
         * Synchronized so frames written from different threads do not interleave. Each frame is
         * one JSON line.
         */
        private synchronized void write(Protocal p) throws Exception {
            out.write(gson.toJson(p) + "\n");
            out.flush();
        }

        /** The next frame of this type and typeu (others are skipped), waiting 10 s at most. */
        public Protocal next(int type, int typeu) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // Frames that do not match are removed from the queue and lost to later calls. For
                // LOGIN frames typeu is not compared. Idling the main looper on each turn lets the
                // app keep working while the peer waits.
                Protocal p = received.poll(20, TimeUnit.MILLISECONDS);
                if (p != null && p.type == type && (type == Protocal.TYPE_LOGIN || p.typeu == typeu))
                    return p;
            }
            throw new AssertionError("no frame " + type + "/" + typeu);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }
}
