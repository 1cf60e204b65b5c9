package dorsafen.otv.sdk.thumbnail;

/**
 * Callbacks from DashThumbnailParser. The parser holds the listener weakly, so the implementer
 * must keep a strong reference or callbacks stop.
 */
public interface IOTVThumbnailListener {

    /**
     * Callback function called on preparation start for provided stream URL.
     */
    void preparing();

    /**
     * Callback function called on preparation error.
     *
     * @param error the error code
     */
    void error(int error);

    /**
     * Callback function called when preparation is finished successfully.
     *
     * @param thumbnailView the thumbnail view object for provided video URL
     */
    void prepared(OTVThumbnailView thumbnailView);

    /**
     * Callback function called when no thumbnails are found for the provided URL.
     */
    void noThumbnails();
}
