package dorsafen.otv.sdk.watermark;

/**
 * Receives the errors of a {@link Watermark} session.
 */
public interface WatermarkErrorListener {
    void onError(WatermarkErrorId id, String message);
}
