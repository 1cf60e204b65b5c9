package dorsafen.otv.sdk.offline;

/**
 * Receives the download manager's events, on its download thread.
 */
public interface OTVDownloadListener {
    /**
     * A download was registered; it is then in {@link OTVDownloadState#STATE_PREPARING}.
     */
    void onDownloadAdded(OTVDownloadItem item);

    /**
     * The download's state changed; details (error, progress) are on the item.
     */
    void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state);
}
