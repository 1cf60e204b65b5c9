package com.privaza.ybvrlib;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.PongMessage;
import javax.websocket.Session;

/**
 * This class implements a websocket client which can connect to a server given its URI.
 * Also, a message handler can be registered with addMessageHandler() method which has to implement the
 * WebsocketClientEndPoint's MessageHandler interface. It is used to pass messages, logs, errors and state
 * changes from the websocket client back to its user.
 * <p>
 * Since the server can go down any time, the client tries to keep the connection alive: a ping task is
 * scheduled each 30 seconds, and if the connection is closed unintentionally a reconnect intent is
 * scheduled each 5 seconds until the connection succeeds again.
 */

@ClientEndpoint
public class WebsocketClientEndPoint {
    /**
     * Set by onOpen and cleared by close() and onClose; null means no open session. sendMessage
     * needs it to be non-null.
     */
    Session session = null;

    private URI uri;

    private ScheduledExecutorService reconnectService = null;

    ScheduledExecutorService pingService = null;

    /**
     * Set once a connection succeeds and cleared on an intentional close; while set, a close event
     * schedules a reconnection.
     */
    private boolean shouldBeConnected = false;

    /**
     * Set to true by onPong whenever a pong frame arrives.
     */
    boolean pongReceived = true;

    MessageHandler messageHandler;

    public static enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public void addMessageHandler(MessageHandler msgHandler) {
        this.messageHandler = msgHandler;
    }

    /**
     * Does nothing when there is no session. shouldBeConnected is cleared before closing so the
     * onClose that follows does not schedule a reconnection. If closing throws, it is rethrown
     * unchecked and the session and state are left unchanged.
     */
    public void close() {
        if (this.session != null) {
            shouldBeConnected = false;
            try {
                this.session.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            this.session = null;
            connectionState = ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Connects synchronously. Failures are not thrown: they go to handleError and start periodic
     * retries. A message handler must already be registered, because it is used on both paths.
     */
    public void connectToURI(URI uri) {
        try {

            if (connectionState == ConnectionState.CONNECTED) {
                close();
            }

            this.uri = uri;

            ContainerProvider
                    .getWebSocketContainer()
                    .connectToServer(this, uri);

            // Reached only when connectToServer returned without throwing.
            connectionState = ConnectionState.CONNECTED;

            // The ping executor is created on the first successful connection and reused across
            // reconnects. The first ping runs 30 s later.
            if (pingService == null && connectionState == ConnectionState.CONNECTED) {
                messageHandler.handleLog("Scheduling a Ping each 30 seconds.");
                pingService = Executors.newScheduledThreadPool(1);
                pingService.scheduleAtFixedRate(new PingTask(this), 30, 30, TimeUnit.SECONDS);
            }

            // Set last, so a failed attempt leaves the previous value in place.
            shouldBeConnected = true;

        } catch (Exception e) {
            messageHandler.handleError(e.getMessage());

            scheduleReconnection();
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Callback hook for Connection close events.
     *
     * @param session     The session in which the close event occurred.
     * @param closeReason The reason for the closure.
     */
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        messageHandler.handleLog("WebSocket session is closed.");

        this.session = null;
        connectionState = ConnectionState.DISCONNECTED;

        // False after an intentional close(), so only unexpected drops schedule a reconnect.
        if (shouldBeConnected) {
            messageHandler.handleLog("WebSocket session was not intentionally closed.");

            /* Just set up an intentional reconnect. */
            scheduleReconnection();
        }
    }

    /**
     * Callback hook for Message Events. This method will be invoked when the server sends a message.
     *
     * @param message The text message
     */
    @OnMessage
    public void onMessage(String message) {
        if (this.messageHandler != null) {
            this.messageHandler.handleMessage(message);
        }
    }

    @OnOpen
    public void onOpen(Session session) {
        YBVRLog.log("WebsocketClientEndPoint", "Opening websocket...");
        this.session = session;
    }

    /**
     * Pong frames reach this method instead of onMessage because its parameter is PongMessage.
     */
    @OnMessage
    public void onPong(PongMessage pongMessage, Session session) {
        messageHandler.handleLog("Received Pong.");
        pongReceived = true;
    }

    /**
     * Send a message.
     */
    public void sendMessage(String msg) {
        this.session.getAsyncRemote().sendText(msg);
    }

    public static interface MessageHandler {
        void handleState(ConnectionState connectionState);

        void handleMessage(String msg);

        void handleError(String msg);

        void handleLog(String msg);
    }

    /**
     * Keeps at most one reconnect executor. It is also skipped while RECONNECTING, so a failed
     * attempt inside reconnect() leaves the retrying to the executor that is already running.
     */
    private void scheduleReconnection() {
        if (reconnectService == null && connectionState != ConnectionState.RECONNECTING) {
            messageHandler.handleLog("Scheduling a reconnection intent each 5 seconds.");

            reconnectService = Executors.newScheduledThreadPool(1);

            reconnectService.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    reconnect(WebsocketClientEndPoint.this);

                    if (getConnectionState() == ConnectionState.CONNECTED) {
                        // The executor is shut down from inside its own task, so no further runs
                        // start. Nulling the field lets a later drop schedule a fresh one.
                        reconnectService.shutdown();

                        reconnectService = null;

                        messageHandler.handleLog("Success. Reconnection service shut down.");
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * RECONNECTING is set first. close() changes the state only when a session exists, so a
     * failing connectToURI finds RECONNECTING and does not schedule again. The state then reported
     * is CONNECTED or still RECONNECTING.
     */
    void reconnect() { reconnect(this); }

    static void reconnect(WebsocketClientEndPoint websocketClientEndPoint) {
        websocketClientEndPoint.messageHandler.handleLog("Trying to reconnect to Web Socket server.");

        websocketClientEndPoint.connectionState = ConnectionState.RECONNECTING;

        websocketClientEndPoint.close();

        websocketClientEndPoint.connectToURI(websocketClientEndPoint.uri);

        websocketClientEndPoint.messageHandler.handleState(websocketClientEndPoint.connectionState);
    }
}
