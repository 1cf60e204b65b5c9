package com.dorsafen.ybvr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsafen.uk.jado.TestHost;
import com.facebook.react.ReactInstanceManager;
import com.privaza.sdksupport.config.YBVRSDKConfigManager;
import com.privaza.sdksupport.config.YBVRSDKManager;
import com.privaza.sdksupport.geometry.GeometryManager;
import com.privaza.sdksupport.videoplayer.YBVRSDKVideoPlayerManager;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Serves the two-camera stream of src/test/resources/vr from this machine: stream.mpd under any name ending in .mpd,
 * the signalling JSON stream.json (any other .json is not found), and 2000 bytes for every segment. start boots the app
 * (its autolinked PackageList holds YBVRPackage), after dropping the 360 SDK's singletons of an earlier test.
 */
public class YBVRHost {
    private static HttpServer server;
    /** The paths asked for since start, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static String url(String path) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                String asked = exchange.getRequestURI().getPath();
                requests.add(asked);
                try (InputStream in = YBVRHost.class.getResourceAsStream("/vr" + (asked.endsWith(".mpd") ? "/stream.mpd" : asked))) {
                    byte[] body = in != null ? in.readAllBytes() : new byte[2000];
                    exchange.sendResponseHeaders(in == null && asked.endsWith(".json") ? 404 : 200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public static ReactInstanceManager start() throws Exception {
        for (Class<?> type : new Class<?>[] {YBVRConfigManager.class, YBVRSDKConfigManager.class, YBVRSDKManager.class,
                YBVRSDKVideoPlayerManager.class, GeometryManager.class}) {
            TestHost.dropInstance(type);
        }
        YBVRView.ybvrPlayer = null;
        requests.clear();
        return TestHost.start();
    }

    /** Runs the main looper, 20 ms of clock each 20 ms, until done holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
