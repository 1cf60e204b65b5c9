package dorsafen.otv.sdk;

/**
 * Receives the stream's metadata: for DASH, the raw MPD text each time it changes
 * (see {@link OTVVideoView#addOTVMetadataListener(OTVMetadataListener)}).
 */
public interface OTVMetadataListener {
    void onMetadataChanged(String metadata);
}
