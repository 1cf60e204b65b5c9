package dorsafen.otv.sdk.thumbnail;

/**
 * Contains the data representing a grabbed thumbnail at a given time
 */
public class OTVThumbnail {

    protected long startTime;
    protected byte[] imageData;

    public OTVThumbnail(long startTime, byte[] imageData) {
        this.startTime = startTime;
        // Copied so that later changes to the caller's array do not alter the thumbnail.
        // getImageData returns this internal array as is.
        this.imageData = imageData.clone();
    }

    /**
     * Returns the offset, in milliseconds, from which this thumbnail applies for its associated video stream.
     *
     * @return the time of the thumb
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the data of the thumbnail image
     *
     * @return the image data
     */
    public byte[] getImageData() {
        return imageData;
    }
}
