/*
 * Checks the Java calls a Unity front end relies on: the config bridge's answers for the content
 * list URL, the shared-experience config, the live flag, the clipboard and the player's rendering
 * interval, and the websocket client manager, whose output is read back from UnityPlayer.sent. The
 * websocket test runs a real server on a free port that greets every connection with a numbered
 * hello. Because of that numbering, a second greeting proves the client connected again after the
 * server closed the first connection.
 */
package com.privaza.ybvrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.dorsafen.uk.jado.TestHost;
import com.dorsafen.ybvr.YBVRHost;
import com.google.android.exoplayer.ExoPlayerImplInternal;
import com.unity3d.player.UnityPlayer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a Unity front end calls: the config bridge, and the websocket client that reports to Unity's WebSocketManager. */
@RunWith(RobolectricTestRunner.class)
public class YBVRUnityConfigBridgeTest {

    @Test
    public void theBridgeGivesUnityTheConfigTheDeviceAndTheClipboard() throws Exception {
        YBVRHost.start();
        TestHost.dropInstance(YBVRUnityConfigBridge.class);
        YBVRUnityConfigBridge.getInstance(); // as the DASH renderer builder makes it first, with no context
        Context app = RuntimeEnvironment.getApplication();
        YBVRUnityConfigBridge bridge = YBVRUnityConfigBridge.getInstance(app, "sdk-android", "android", "", 2, "ana");
        YBVRConfigManager.setConfigObject("contentList", "http://localhost/lists/[deviceid].json");
        // The [deviceid] placeholder in the configured URL comes back replaced by the device's id.
        assertEquals("http://localhost/lists/5d1f0c2a9b7e4368.json", bridge.contentListURL());
        assertEquals("4,0.03,180,5.0,0.9", bridge.getSharedExperienceInternalConfig());
        assertEquals(0, bridge.isLive());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("invite", "room 42"));
        assertEquals("room 42", bridge.getClipboard());
        bridge.setVideoPlayerParameters(20);
        assertEquals(20, ExoPlayerImplInternal.RENDERING_INTERVAL_MS);
        // RENDERING_INTERVAL_MS is static, so it is set back to 10 here; otherwise the 20 would
        // reach later tests in the same JVM.
        ExoPlayerImplInternal.RENDERING_INTERVAL_MS = 10;
    }

    @Test
    public void theWebsocketClientSendsMessagesAndStatesToUnityAndReconnectsAfterADrop() throws Exception {
        // Copy-on-write, because onOpen adds from the server's thread while the test thread reads
        // the list.
        List<WebSocket> opened = new CopyOnWriteArrayList<>();
        CountDownLatch listening = new CountDownLatch(1);
        // Port 0 lets the system pick a free port; getPort() reports it once the server has
        // started.
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("localhost", 0)) {
            @Override public void onOpen(WebSocket socket, ClientHandshake handshake) {
                opened.add(socket);
                // Numbering by opened.size() turns the second connection's greeting into "hello
                // 2", and that is how the reconnect is detected.
                socket.send("hello " + opened.size());
            }
            @Override public void onClose(WebSocket socket, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket socket, String message) { }
            @Override public void onError(WebSocket socket, Exception e) { }
            @Override public void onStart() { listening.countDown(); }
        };
        server.start();
        // Waits for onStart, so the client does not try to connect before the server is listening.
        listening.await();
        // UnityPlayer.sent is static; clearing it keeps messages from earlier tests from
        // satisfying the waits below.
        UnityPlayer.sent.clear();
        WSClientManager.getInstance().launchWSClient("ws://localhost:" + server.getPort());
        String unity = "WebSocketManager.ReceiveMessageFromJavaLayer: ";
        YBVRHost.waitFor(() -> UnityPlayer.sent.contains(unity + "MESSAGE: hello 1") && UnityPlayer.sent.contains(unity + "STATE: CONNECTED"));
        // The server drops the connection: the client connects again 5 s later.
        opened.get(0).close();
        YBVRHost.waitFor(() -> UnityPlayer.sent.contains(unity + "MESSAGE: hello 2"));
        WSClientManager.getInstance().closeWSClient();
        // After closeWSClient, the last message sent to Unity must be the DISCONNECTED state.
        assertEquals(unity + "STATE: DISCONNECTED", UnityPlayer.sent.get(UnityPlayer.sent.size() - 1));
        // The earlier drop from the server side must have reached Unity as a log line; the whole
        // list is the failure message.
        assertTrue(UnityPlayer.sent.toString(), UnityPlayer.sent.contains(unity + "LOG: WebSocket session was not intentionally closed."));
        server.stop();
    }
}
