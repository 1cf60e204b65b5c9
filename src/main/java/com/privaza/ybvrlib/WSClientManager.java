/*
 * A singleton that holds at most one websocket endpoint and forwards its events to Unity as
 * strings prefixed with LOG:, ERROR:, MESSAGE: or STATE:. launchWSClient replaces the current
 * endpoint at once and connects on a new thread. closeWSClient closes the current endpoint,
 * reports its state and clears it.
 */
package com.privaza.ybvrlib;

import com.unity3d.player.UnityPlayer;

import java.net.URI;

public class WSClientManager {

    private static WSClientManager instance = null;
    private WebsocketClientEndPoint endPoint = null;

    public static WSClientManager getInstance()
    {
        if (instance == null)
        {
            instance = new WSClientManager();
        }

        return instance;
    }

    /**
     * Every forwarded message is also written to YBVRLog before being sent to the WebSocketManager
     * object's ReceiveMessageFromJavaLayer method.
     */
    private static void sendToUnity(String message) {
        YBVRLog.log("Android-WSClientManager", "Sent message: " + message);
        UnityPlayer.UnitySendMessage("WebSocketManager", "ReceiveMessageFromJavaLayer", message);
    }

    public void closeWSClient() {
        if (endPoint != null) {
            endPoint.close();
            // The state is read after close and before the reference is cleared, so Unity receives
            // the state that close leaves behind.
            sendToUnity("STATE: " + endPoint.getConnectionState().toString());
            endPoint = null;
        }
    }

    public void launchWSClient(String url) {
        sendToUnity("LOG: Will connect WebSocket");
        // The thread works on this final local rather than the field, so a later launch or close
        // does not redirect its calls to another endpoint.
        final WebsocketClientEndPoint wsEndPoint = new WebsocketClientEndPoint();
        endPoint = wsEndPoint;
        // Connecting runs off the calling thread, so launchWSClient returns right after the first
        // LOG message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    wsEndPoint.addMessageHandler(new WebsocketClientEndPoint.MessageHandler() {

                        @Override
                        public void handleError(String s) {
                            sendToUnity("ERROR: " + s);
                        }

                        @Override
                        public void handleLog(String s) {
                            sendToUnity("LOG: " + s);
                        }

                        @Override
                        public void handleMessage(String message) {
                            sendToUnity("MESSAGE: " + message);
                        }

                        @Override
                        public void handleState(WebsocketClientEndPoint.ConnectionState connectionState) {
                            sendToUnity("STATE: " + connectionState.toString());
                        }
                    });

                    YBVRLog.log("Android-WSClientManager", "Listener added");

                    // The handler is added first so that states and messages raised while
                    // connecting are forwarded. A malformed url makes new URI throw, and the catch
                    // reports ERROR, then STATE.
                    // A closeWSClient or a later launchWSClient meanwhile leaves this endpoint unconnected.
                    if (endPoint != wsEndPoint) return;
                    wsEndPoint.connectToURI(new URI(url));
                    YBVRLog.log("Android-WSClientManager", "connection to url: " + url);

                    // Reports the state as it stands once connectToURI returns.
                    sendToUnity("STATE: " + wsEndPoint.getConnectionState().toString());
                } catch (Exception e) {
                    sendToUnity( "ERROR: " +  e.getMessage());
                    sendToUnity( "STATE: " +  wsEndPoint.getConnectionState().toString());
                }
            }
        }).start();
    }
}
