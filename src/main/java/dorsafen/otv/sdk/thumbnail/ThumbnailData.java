/*
 * Immutable value holding a start time and a rectangle made of an origin plus a positive width and
 * height. It compares by value, hashes consistently with that comparison and prints in readable
 * form, and the constructor rejects empty or negative sizes.
 */
package dorsafen.otv.sdk.thumbnail;

import dorsafen.otv.sdk.OTVLog;

class ThumbnailData {
    private static final String TAG = "ThumbnailData";

    public final long startTime;
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;

    /**
     * The fields are assigned before the check, but a width or height of zero or below throws
     * IllegalArgumentException, so no instance with such a size escapes. The origin values are not
     * checked and may be negative.
     */
    ThumbnailData(final long startTime, final int originX, final int originY, final int width, final int height) {
        this.startTime = startTime;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        if (width <= 0 || height <= 0) {
            OTVLog.w(TAG, "The dimension is invalid for thumbnail");
            throw new IllegalArgumentException("Invalid argument to build ThumbnailData");
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ThumbnailData)) return false;

        ThumbnailData other = (ThumbnailData) o;
        if (other.startTime == startTime &&
            other.originX == originX && other.originY == originY &&
            other.width == width && other.height == height) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Seeded with 961 and folded with multiplier 31 over the same five fields that equals
        // compares. For example, startTime 0, origin (0,0) and size 1x1 give 961, 29791, 923521,
        // 28629152, then 887503713.
        int result = 961 + Long.valueOf(startTime).hashCode();
        result = 31 * result + Integer.valueOf(originX).hashCode();
        result = 31 * result + Integer.valueOf(originY).hashCode();
        result = 31 * result + Integer.valueOf(width).hashCode();
        result = 31 * result + Integer.valueOf(height).hashCode();
        return result;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("StartTime: ").append(startTime).append(", ")
                .append("OriginX: ").append(originX).append(", ")
                .append("OriginY: ").append(originY).append(", ")
                .append("Width: ").append(width).append(", ")
                .append("Height: ").append(height)
                .toString();
    }
}
