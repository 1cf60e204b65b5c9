/*
 * Cuts one decoded sprite sheet into a grid of equal cells, re-encodes each cell as JPEG, and
 * spreads the sheet's segment duration evenly across them. build() walks rows, then columns, so
 * timestamps rise in reading order. It signals a bad grid, an undecodable sheet or a failed crop
 * by throwing IllegalArgumentException.
 */
package dorsafen.otv.sdk.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

class ThumbnailBuilder {
    private static final String TAG = "ThumbnailBuilder";
    private static final long MICROS_PER_MILLISECOND = 1000L;

    private long mTileStartTimeUs;
    private long mTileDurationUs;
    private byte[] mSpriteData;
    private int mColumnCount;
    private int mRowCount;

    private int mTileWidth;
    private int mTileHeight;

    static ThumbnailBuilder createBuilder(long tileStartTimeUs, long tileDurationUs,
                                          int columnCount, int rowCount, int tileWidth, int tileHeight, byte[] spriteData) {
        return new ThumbnailBuilder(tileStartTimeUs, tileDurationUs, columnCount, rowCount, tileWidth, tileHeight, spriteData);
    }

    private ThumbnailBuilder(long tileStartTimeUs, long tileDurationUs,
                             int columnCount, int rowCount, int tileWidth, int tileHeight, byte[] spriteData) {
        this.mTileStartTimeUs = tileStartTimeUs;
        this.mTileDurationUs = tileDurationUs;
        this.mColumnCount = columnCount;
        this.mRowCount = rowCount;
        this.mSpriteData = spriteData;
        this.mTileWidth = tileWidth;
        this.mTileHeight = tileHeight;
    }

    List<OTVThumbnail> build() {
        // Cell sizes stay fractional and are truncated per cell: a 1000-pixel-wide sheet with 3
        // columns gives cells at x = 0, 333 and 666, each 333 wide.
        double thumbnailWidth = (double) mTileWidth / mColumnCount;
        double thumbnailHeight = (double) mTileHeight / mRowCount;
        if (mColumnCount <= 0 || mRowCount <= 0) {
            throw new IllegalArgumentException("Invalid grid " + mColumnCount + "x" + mRowCount);
        }
        // Integer division at each step: a 10,000,000 µs segment on a 5x2 grid gives 10,000 ms /
        // 10 = 1,000 ms per thumbnail. The long cast keeps the cell count from overflowing int.
        long thumbnailDuration = mTileDurationUs / MICROS_PER_MILLISECOND / ((long) mColumnCount * mRowCount);
        long timeStampMs = mTileStartTimeUs / MICROS_PER_MILLISECOND;

        List<OTVThumbnail> thumbnails = new ArrayList<>();
        Bitmap sprite = BitmapFactory.decodeByteArray(mSpriteData, 0, mSpriteData.length);
        if (sprite == null) {
            OTVLog.w(TAG, "Decode sprite into BMP failed");
            throw new IllegalArgumentException("Can not decode sprite into BMP");
        }

        for (int row = 0; row < mRowCount; row++) {
            for (int col = 0; col < mColumnCount; col++) {
                ThumbnailData data = new ThumbnailData(timeStampMs,
                        (int) (col * thumbnailWidth), (int) (row * thumbnailHeight),
                        (int) thumbnailWidth, (int) thumbnailHeight);
                OTVThumbnail thumbnail = createThumbnail(sprite, data);
                if (thumbnail != null) {
                    // The clock advances only for a built thumbnail; a failure throws, so no
                    // partial list is returned.
                    timeStampMs += thumbnailDuration;
                    thumbnails.add(thumbnail);
                } else {
                    OTVLog.w(TAG, "Generate thumbnail failed :" + data.toString());
                    throw new IllegalArgumentException(data.toString());
                }
            }
        }
        sprite.recycle();

        return thumbnails;
    }

    private OTVThumbnail createThumbnail(Bitmap sprite, ThumbnailData data) {
        try {
            // createBitmap throws IllegalArgumentException when the cell runs outside the sheet;
            // that is caught below and turned into null.
            Bitmap thumbBmp = Bitmap.createBitmap(sprite, data.originX, data.originY, data.width, data.height);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // A failed compress is only logged, and the thumbnail is still made from whatever
            // bytes the stream holds.
            if (!thumbBmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)) {
                OTVLog.w(TAG, "Compress thumbnail to jpeg failed.");
            }
            thumbBmp.recycle();
            byte[] byteArray = baos.toByteArray();

            return new OTVThumbnail(data.startTime, byteArray);
        } catch (IllegalArgumentException e) {
            OTVLog.w(TAG, e.getMessage());
        }

        return null;
    }
}
