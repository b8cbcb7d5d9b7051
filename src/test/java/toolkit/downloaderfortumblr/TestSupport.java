/*
 * Server answers requests on pool threads while the test thread writes pages and reads counts, so
 * its map is concurrent and its request log is locked. waitFor lets results that background
 * threads post to the main looper run between polls. press and startedServices read and drain
 * Robolectric's shadow state, and forgetFileProviderRoots resets a static cache so each test's own
 * storage roots are used.
 */
package toolkit.downloaderfortumblr;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers the tests share: a loopback HTTP server with the pages a test writes, waiting for work
 * that runs on other threads, and the services the app asked Android to start.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Serves each path's bytes on 127.0.0.1; a path not in the map answers 404. A Range header is
     * ignored, as many servers do, unless ranges is set: then "bytes=N-" gets the bytes from N on.
     */
    public static final class Server {
        /**
         * The test thread fills the map while handler threads read it; a change applies to the
         * next request for that path.
         */
        public final Map<String, byte[]> pages = new ConcurrentHashMap<>();
        /**
         * Set it before the request it should affect.
         */
        public boolean ranges;
        /**
         * Every request path in arrival order, 404s included. It is guarded by locking the list
         * itself, both here and in count().
         */
        final List<String> requested = new ArrayList<>();
        private final HttpServer http;

        public Server() throws IOException {
            // Port 0 lets the system pick a free port, so several servers don't collide; url()
            // reads the real port back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                synchronized (requested) {
                    requested.add(path);
                }
                byte[] body = pages.get(path);
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (body == null) {
                    // A length of -1 tells HttpServer that no body follows.
                    exchange.sendResponseHeaders(404, -1);
                } else if (ranges && range != null) {
                    // Keeps only the digits of the header, so "bytes=40-" gives 40 and the 206
                    // then sends the body's length minus 40 bytes from offset 40.
                    int from = Integer.parseInt(range.replaceAll("\\D", ""));
                    exchange.sendResponseHeaders(206, body.length - from);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body, from, body.length - from);
                    }
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // Closing ends the exchange on every branch, including the 404, which never opened
                // a body stream.
                exchange.close();
            });
            // A cached pool serves overlapping requests in parallel instead of one at a time on
            // the dispatcher thread.
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            http.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        public String put(String path, String body) {
            pages.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return url(path);
        }

        public int count(String path) {
            synchronized (requested) {
                int n = 0;
                for (String p : requested) if (p.equals(path)) n++;
                return n;
            }
        }

        public void stop() {
            // A delay of 0 stops at once without waiting for exchanges still running.
            http.stop(0);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Each round first runs whatever other threads posted to the main looper and then
            // tests the condition. It sleeps 20 ms between rounds so those threads can progress,
            // and fails the test after ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, and every Robolectric test has
     * storage of its own: the cache is emptied so that a test's files are found under its roots.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // The private static field is read by reflection; getDeclaredField throws
        // NoSuchFieldException if the field is absent.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Presses a button of the newest alert dialog and lets its click run. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets anything the click posted, such as the dialog's dismissal, run before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes the services started so far and returns those of the given class. */
    public static List<Intent> startedServices(Class<?> service) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> found = new ArrayList<>();
        Intent intent;
        // Each call removes an intent from the shadow's queue, so intents for other classes are
        // discarded too, and a later call sees only services started after this one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Implicit intents have no component and are skipped.
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                found.add(intent);
            }
        }
        return found;
    }
}
