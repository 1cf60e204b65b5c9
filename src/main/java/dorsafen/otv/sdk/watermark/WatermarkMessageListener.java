package dorsafen.otv.sdk.watermark;

/**
 * Receives the messages the watermark server sends to a {@link Watermark} session.
 */
public interface WatermarkMessageListener {
    void onMessage(String message);
}
