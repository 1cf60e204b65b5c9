/*
 * Runs one keep-alive check on a websocket endpoint and reads and writes the endpoint's fields
 * directly. If the endpoint is connected and the previous ping got its pong, it sends a new ping
 * and clears pongReceived. A failed send, or a pong that never arrived, makes the endpoint
 * reconnect. Every path except a successful ping shuts down the endpoint's pingService and nulls
 * it.
 */
package com.privaza.ybvrlib;

import java.io.IOException;
import java.nio.ByteBuffer;

class PingTask implements Runnable {
    final    WebsocketClientEndPoint endPoint;

    PingTask(WebsocketClientEndPoint endPoint){
        this.endPoint = endPoint;
    }

    @Override
    public void run(){
        boolean clear = false;
        if (endPoint.getConnectionState() == WebsocketClientEndPoint.ConnectionState.CONNECTED){
            if (endPoint.pongReceived) {
                try {
                    ByteBuffer pingByte = ByteBuffer.wrap("ping".getBytes());
                    endPoint.session.getBasicRemote().sendPing(pingByte);
                    endPoint.messageHandler.handleLog("Sent Ping.");
                    // Cleared after each ping. If nothing sets it true again before the next run,
                    // that run treats the pong as missing and reconnects.
                    endPoint.pongReceived = false;

                } catch (IOException e) {
                    endPoint.messageHandler.handleLog("Unable to send Ping to the server...");

                    endPoint.reconnect();
                    clear = true;
                }


            } else {endPoint.reconnect();
            endPoint.messageHandler.handleLog("Pong was not received. Reconnecting to server...");
                clear = true;
            }
        } else {
            // A non-connected endpoint needs no pings, so the service is stopped here as well.
            clear = true;
        }
        if (clear) {
            // Shutting down the service and nulling the field means a fresh executor must be
            // assigned before pings can resume.
            endPoint.pingService.shutdown();
            endPoint.pingService = null;
            endPoint.messageHandler.handleLog("Ping service shut down");
        }
    }
}
