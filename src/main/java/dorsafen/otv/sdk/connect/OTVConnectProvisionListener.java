package dorsafen.otv.sdk.connect;

/**
 * Receives the result of {@link OTVConnectManager#provision(OTVConnectProvisionListener)}, on the
 * Connect handler thread.
 */
public interface OTVConnectProvisionListener {
    void onProvisionCompleted();

    void onProvisionError(Exception e);
}
