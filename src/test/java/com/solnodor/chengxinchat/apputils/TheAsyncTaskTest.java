/*
 * Exercises TheAsyncTask against a local com.sun HttpServer. It covers form POSTs, the
 * process-wide session cookie, empty answers on failure, and binding a JSON answer into a screen's
 * tagged views. A task starts as soon as it is constructed; await attaches the listener and spins
 * the main looper until the answer arrives. Tasks run one after another, so awaiting a later task
 * shows that the earlier ones have finished.
 */
package com.solnodor.chengxinchat.apputils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TheAsyncTaskTest {
    private HttpServer server;
    private String root;

    @Before
    public void startServer() throws Exception {
        // the session cookie is kept for the process: start without one an earlier test's login left
        java.lang.reflect.Field cookies = HttpUtils.class.getDeclaredField("cookies");
        cookies.setAccessible(true);
        ((Map<?, ?>) cookies.get(null)).clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/post", exchange -> {
            InputStream in = exchange.getRequestBody();
            // The \A delimiter makes next() return the whole body. URL-decoding it makes the
            // echoed form read nick=小王.
            String form = URLDecoder.decode(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
            // The reply has a line break inside it, yet the test expects the answer without one,
            // so the task's answer drops line breaks.
            reply(exchange, 200, "{\"code\":\"200\",\n\"form\":\"" + form + "\"}");
        });
        server.createContext("/get", exchange ->
                reply(exchange, 200, "cookie=" + exchange.getRequestHeaders().getFirst("Cookie")));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no"));
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs the request and waits, at most 10 s, for the answer on the main looper. */
    private static String await(TheAsyncTask<?> task) throws InterruptedException {
        // The answer goes into a one-element array so the anonymous listener can set it. An
        // empty-text answer still ends the loop, since only null means no answer yet. With no
        // answer after 10 s, the method returns null.
        final String[] result = {null};
        task.setGetResponseListener(new TheAsyncTask.GetResponse() {
            @Override
            public void Success(String strJSON) {
                result[0] = strJSON;
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void formPostKeepsTheSessionCookieForLaterCalls() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("nick", "小王");
        // The POST's Set-Cookie is stored, and the GET that follows must send it back.
        assertEquals("{\"code\":\"200\",\"form\":\"nick=小王\"}", await(new TheAsyncTask<>("POST", root + "/post", form)));
        assertEquals("cookie=JSESSIONID=s1", await(new TheAsyncTask<>("GET", root + "/get")));
    }

    @Test
    public void failuresAnswerEmptyText() throws Exception {
        assertEquals("", await(new TheAsyncTask<>("GET", root + "/missing")));
        int closedPort;
        // Opening and then closing a server socket leaves a port with nothing listening, so the
        // connection is refused. The task must still answer with empty text.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", await(new TheAsyncTask<>("GET", "http://127.0.0.1:" + closedPort + "/get")));
    }

    @Test
    public void bindingSkipsAFailedRequestAndALeftScreen() throws Exception {
        CountDownLatch left = new CountDownLatch(1);
        server.createContext("/user", exchange -> {
            try {
                // Only a request with a query, such as "?late", waits on the latch. This lets the
                // test destroy the screen before that answer arrives.
                if (exchange.getRequestURI().getQuery() != null)
                    left.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(exchange, 200, "{\"nickname\":\"小王\",\"avatar\":\"a.png\"}");
        });
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        LinearLayout form = new LinearLayout(screen.get());
        form.setId(View.generateViewId());
        TextView nick = new TextView(screen.get());
        nick.setTag("nickname");
        form.addView(nick);
        screen.get().setContentView(form);

        // tasks run one after another, so once the next answer is in, the binding has been done
        new TheAsyncTask<>("GET", root + "/missing", screen.get(), root + "/", form.getId());
        await(new TheAsyncTask<>("GET", root + "/get"));
        assertEquals("", nick.getText().toString());
        // A successful answer sets the view tagged nickname from the JSON key of the same name.
        new TheAsyncTask<>("GET", root + "/user", screen.get(), root + "/", form.getId());
        await(new TheAsyncTask<>("GET", root + "/get"));
        assertEquals("小王", nick.getText().toString());

        // on a destroyed screen even the image's load would throw
        nick.setText("");
        ImageView avatar = new ImageView(screen.get());
        avatar.setTag("avatar");
        form.addView(avatar);
        new TheAsyncTask<>("GET", root + "/user?late", screen.get(), root + "/", form.getId());
        // The screen is destroyed while the late request is held. Releasing the latch lets the
        // answer arrive, and the binding must then be skipped: the text stays empty and nothing
        // throws.
        screen.pause().stop().destroy();
        left.countDown();
        await(new TheAsyncTask<>("GET", root + "/get"));
        assertEquals("", nick.getText().toString());
    }
}
