package com.solnodor.chengxinchat.apputils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
            String form = URLDecoder.decode(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), "UTF-8");
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=s1; Path=/");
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
        assertEquals("{\"code\":\"200\",\"form\":\"nick=小王\"}", await(new TheAsyncTask<>("POST", root + "/post", form)));
        assertEquals("cookie=JSESSIONID=s1", await(new TheAsyncTask<>("GET", root + "/get")));
    }

    @Test
    public void failuresAnswerEmptyText() throws Exception {
        assertEquals("", await(new TheAsyncTask<>("GET", root + "/missing")));
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", await(new TheAsyncTask<>("GET", "http://127.0.0.1:" + closedPort + "/get")));
    }
}
