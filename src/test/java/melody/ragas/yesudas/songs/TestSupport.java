/*
 * Helpers for tests that drive services against a local web server. serve binds a server to a free
 * loopback port, and address builds URLs on it. record swaps in a fresh LocalBroadcastManager and
 * collects matching broadcasts into a synchronized list. Services then plays Android's role: it
 * pulls the services queued on the shadow application, keeps one controller per class and pumps
 * the main looper until an expected broadcast appears. Call destroyAll when a test ends.
 */
package melody.ragas.yesudas.songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An HTTP server on 127.0.0.1, local broadcasts as they arrive, and Android's part in starting services. */
final class TestSupport {
    private TestSupport() {
    }

    /** Serves the handler at /; stop it with stop(0). */
    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static byte[] bytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < count; i++) {
            // The product wraps when cast to byte (i = 9 gives 279, stored as 23), which gives a
            // repeating non-constant pattern where offset errors show.
            bytes[i] = (byte) (i * 31);
        }
        return bytes;
    }

    /** Records the local broadcasts of these actions, on a broadcast manager of this test's own. */
    static List<Intent> record(String... actions) {
        // Clearing the singleton makes getInstance build a new manager, which drops receivers
        // registered by earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // has and next iterate while holding this list's lock, which a synchronized list needs for
        // safe iteration.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all its categories are in the filter, so adding DEFAULT also
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static boolean has(List<Intent> received, String action) {
        synchronized (received) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Android's part: the services started so far, one instance a class, each given its intent. */
    static final class Services {
        /**
         * Keyed by class, so a repeated start reaches the existing instance, as it does on
         * Android.
         */
        final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
        private int startId;

        @SuppressWarnings("unchecked")
        <T extends Service> T start(Intent intent) throws ClassNotFoundException {
            // The intent must name an explicit component, or getComponent returns null and this
            // line throws.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) running.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                running.put(type, controller);
            }
            // startId rises across all services, so the first start of the test gets 1.
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        }

        /** Starts every service that has been asked for since the last call. */
        void startRequested() throws ClassNotFoundException {
            Intent intent;
            // getNextStartedService removes each intent it returns, so every request starts only
            // once.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                start(intent);
            }
        }

        /** Runs the main looper, starting the services asked for, until a broadcast of the action has come, and takes it out. */
        Intent next(List<Intent> received, String action) throws Exception {
            // Polls for up to 20 seconds with 5 ms pauses, giving work on other threads time to
            // post its result.
            for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(5)) {
                // Local broadcasts are delivered by tasks posted to the main looper, so nothing
                // reaches received until idle runs them.
                shadowOf(Looper.getMainLooper()).idle();
                startRequested();
                synchronized (received) {
                    for (Intent intent : received) {
                        if (action.equals(intent.getAction())) {
                            // Removing inside the loop is harmless because the method returns at
                            // once, and it means the next call waits for a new broadcast.
                            received.remove(intent);
                            return intent;
                        }
                    }
                }
            }
            // fail throws an error, so the return after it only satisfies Java's rule that the
            // method must return a value.
            fail("no " + action + " in " + received);
            return null;
        }

        void destroyAll() {
            for (ServiceController<? extends Service> controller : running.values()) {
                // The map is not cleared afterwards, so a Services object is meant for one test
                // only.
                controller.destroy();
            }
        }
    }
}
