/*
 * Loads YBVRConfigManager from an in-process HttpServer that records each request's path and
 * query, then checks the URLs asked for and the values read back. The cases are: a config root
 * that redirects and passes on a client IP and country; a .yml URL used as given; a config asked
 * for before the SDK starts; a failed download reported to a listener; and the localhost order of
 * the app's yml, then defaultconfig. Every case drops the manager's instance first, and the server
 * is stopped after each one.
 */
package com.privaza.ybvrlib;

import static org.junit.Assert.assertEquals;

import com.dorsafen.uk.jado.TestHost;
import com.dorsafen.ybvr.YBVRHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YBVRConfigManagerTest {
    /**
     * The server's handler thread adds to this list while the test thread reads it, hence a
     * CopyOnWriteArrayList.
     */
    private final List<String> asked = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** A config server on this machine: /final.yml holds a config, /moved redirects to it, the rest is not found. */
    private String base() throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().toString());
            String path = exchange.getRequestURI().getPath();
            // final.yml and defaultconfig.yml answer one line setting maxInitialBitrate to 7;
            // every other path gets an empty body.
            byte[] body = path.endsWith("final.yml") || path.endsWith("defaultconfig.yml") ? "maxInitialBitrate: 7\n".getBytes() : new byte[0];
            if (path.startsWith("/moved")) exchange.getResponseHeaders().add("Location", "/final.yml?clientIP=10.1.2.3&clientCountry=ES");
            // /moved gives 302 with the Location above, a non-empty body gives 200, anything else
            // gives 404. A length of -1 tells HttpExchange that no body follows.
            exchange.sendResponseHeaders(path.startsWith("/moved") ? 302 : body.length > 0 ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Starts the remote load with device id, app name and platform. It waits for
     * isRemoteLoadFinished so that assertions see the finished load.
     */
    private void load(String baseUrl) throws Exception {
        TestHost.dropInstance(YBVRConfigManager.class);
        YBVRConfigManager.getConfig("device-1", "sdk-android", "android", baseUrl, RuntimeEnvironment.getApplication());
        YBVRHost.waitFor(() -> YBVRConfigManager.getConfig().isRemoteLoadFinished());
    }

    @Test
    public void aConfigRootAsksForTheAppsVersionWithTheDeviceAndPlatformAndKeepsTheClientOfTheRedirect() throws Exception {
        // Spelled in capitals, this machine is not taken for localhost by the SDK.
        load("http://" + base().toUpperCase() + "/moved");
        // Under the root the request adds the app name and one more path segment. Its query
        // carries the device id, the URL-encoded name from a.a.a.a.e8UM() and the platform.
        assertEquals("/moved/sdk-android/190510?deviceId=device-1&deviceName=" + URLEncoder.encode(a.a.a.a.e8UM.e8UM(), "UTF-8")
                + "&platform=android", asked.get(0));
        // The 7 comes from final.yml, reached through the redirect; IP and country come from the
        // redirect's query.
        assertEquals("7 10.1.2.3 ES", YBVRConfigManager.getConfigInt("maxInitialBitrate", 0) + " "
                + YBVRConfigManager.getConfigString("clientIP", "") + " " + YBVRConfigManager.getConfigString("clientCountry", ""));
    }

    @Test
    public void aYmlUrlIsLoadedAsItIs() throws Exception {
        load("http://" + base().toUpperCase() + "/final.yml");
        // A single request for the URL itself, with nothing appended.
        assertEquals(List.of("/final.yml"), asked);
    }

    @Test
    public void aConfigAskedForBeforeTheStartIsLoadedFromTheRootTheStartGives() throws Exception {
        TestHost.dropInstance(YBVRConfigManager.class);
        // Marking the manager uninitialized puts it in the state before the SDK starts.
        YBVRConfigManager.isInitialized = false;
        YBVRConfigManager.getConfig(); // as the DASH renderer builder asks, before the SDK starts
        YBVRConfigManager.getConfig("device-1", "sdk-android", "android", "http://" + base().toUpperCase() + "/final.yml",
                RuntimeEnvironment.getApplication());
        YBVRHost.waitFor(() -> YBVRConfigManager.getConfig().isRemoteLoadFinished());
        // The later call's root still supplies the values: 7 from final.yml.
        assertEquals(7, YBVRConfigManager.getConfigInt("maxInitialBitrate", 0));
    }

    @Test
    public void aFailedDownloadOffLocalhostIsReportedAndLeavesTheConfigOutdated() throws Exception {
        TestHost.dropInstance(YBVRConfigManager.class);
        YBVRConfigManager.getConfig("device-1", "sdk-android", "android", "http://" + base().toUpperCase() + "/missing.yml",
                RuntimeEnvironment.getApplication());
        List<Boolean> downloaded = new CopyOnWriteArrayList<>();
        // The listener gets one boolean per download; the 404 of missing.yml gives false.
        YBVRConfigManager.addListener(downloaded::add);
        YBVRHost.waitFor(() -> !downloaded.isEmpty());
        assertEquals("[false] OUTDATED", downloaded + " " + YBVRConfigManager.getConfig().configValidityStatus);
    }

    @Test
    public void onLocalhostTheAppsYmlIsAskedForThenDefaultconfig() throws Exception {
        // The lower-case host counts as localhost here. sdk-android.yml is asked for first and
        // gets 404, then defaultconfig.yml supplies the 7.
        load("http://" + base());
        assertEquals(List.of("/sdk-android.yml", "/defaultconfig.yml"), asked);
        assertEquals(7, YBVRConfigManager.getConfigInt("maxInitialBitrate", 0));
    }
}
