/*
 * Each test builds one of these with the broadcast actions to record and calls close in tearDown.
 * In between, tests start services with start, let queued work run with step, and query the
 * recorded list with await and count. Everything runs on the test thread except the HTTP handlers,
 * which run on a pool. For that reason await polls: each round steps the services and the main
 * looper, scans the list, then sleeps briefly.
 */
package com.zalnonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Does Android's part for the app under Robolectric: keeps one instance of each service, starts the
 * services that the app asks for, delivers the app's local broadcasts and records those named.
 * It also serves files over HTTP on 127.0.0.1.
 */
public final class TestHost {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every recorded broadcast in arrival order; it is never cleared, so counts run over the
     * whole test.
     */
    public final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps one controller per service class, so repeated starts reach the same instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each start gets the next id, starting from 1.
     */
    private int startId;
    private HttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public TestHost(String... actions) {
        // Android makes the app's cache folder its temporary folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts without categories match anyway; adding the default category lets broadcasts
        // that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    public <T extends Service> T start(Class<T> type, Intent intent) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // onCreate runs once, on the first start of a class; every start, this one included,
            // then runs onStartCommand.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return type.cast(controller.get());
    }

    /**
     * Starts the services that the app has asked for, then runs what the main thread has queued.
     */
    public void step() {
        Intent intent;
        // Loops until the queue is empty, so services started by a service started here are
        // started as well.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return the count-th broadcast of the action, once it has come
     */
    public Intent await(String action, int count) {
        // Counts are 1-based, so await(a, 2) returns the second a; waiting gives up after 20 s
        // with a message listing everything recorded.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            step();
            int seen = 0;
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction()) && ++seen == count) {
                    return intent;
                }
            }
            try {
                // The pause lets background threads make progress before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no broadcast " + action + " #" + count + " in " + broadcasts);
    }

    public Intent await(String action) {
        return await(action, 1);
    }

    /**
     * Counts only what is recorded now, without stepping first.
     */
    public int count(String action) {
        int seen = 0;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                seen++;
            }
        }
        return seen;
    }

    /**
     * @return the URL at which the handler answers
     */
    public String serve(String path, HttpHandler handler) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port and backlog 0 takes its default; the server
            // is created and started on first use.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool lets a handler block, as the latched one in the downloader test does,
            // without holding up other requests.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        // A context matches every request path it prefixes, and registering the same path twice
        // fails.
        server.createContext(path, handler);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public String serve(String path, final String contentType, final byte[] body) throws IOException {
        return serve(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Sends a fixed Content-Length equal to the body size.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /**
     * Destroys the services and stops listening and serving: the broadcast manager outlives a test.
     */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
    }
}
