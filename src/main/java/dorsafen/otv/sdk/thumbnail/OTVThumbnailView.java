package dorsafen.otv.sdk.thumbnail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

@SuppressLint("AppCompatCustomView")
public class OTVThumbnailView extends ImageView {
    private static final String TAG = "OTVThumbnailView";

    private List<OTVThumbnail> mThumbnails;

    private Comparator<OTVThumbnail> thumbnailStartComparator =
            (o1, o2) -> Long.compare(o1.startTime, o2.startTime);

    public OTVThumbnailView(Context context) {
        super(context);
    }

    /**
     * Needs mThumbnails sorted by startTime. Returns the thumbnail with the greatest start at or
     * before time. A time before the first start maps to 0. For a miss, binarySearch returns
     * -(insertion point) - 1, and the preceding index is insertion point - 1. For example, with
     * starts 0, 1000, 2000 and time 1500, it returns -3, giving index 1.
     */
    int findClosestPrecedingThumbnail(long time) {
        OTVThumbnail thumbnail = new OTVThumbnail(time, new byte[0]);
        int index = Collections.binarySearch(mThumbnails, thumbnail, thumbnailStartComparator);
        if (index == -1) {
            index = 0;
        } else if (index < -1) {
            index = -index - 2;
        }

        return index;
    }

    /**
     * <p>Updates the Thumbnail view with the thumbnail at or nearest the passed {@code time}.</p>
     *
     * @param time value in milliseconds.
     */
    public void seekTime(long time) {
        if (mThumbnails == null || mThumbnails.isEmpty()) {
            OTVLog.w(TAG, "Trying to seek in thumbnail view with no thumbnails");
            return;
        }

        int index = findClosestPrecedingThumbnail(time);
        OTVThumbnail thumbnail = mThumbnails.get(index);
        // The JPEG is decoded again on every seek.
        this.setImageBitmap(BitmapFactory.decodeByteArray(
                thumbnail.imageData, 0, thumbnail.imageData.length));
    }

    public List<OTVThumbnail> getThumbnails() {
        // A read-only view that reflects later changes to the list.
        return mThumbnails != null ? Collections.unmodifiableList(mThumbnails) : null;
    }

    /**
     * <p>Updates the OTVThumbnailView with another set of thumbnails (this must be in increasing time order).</p>
     *
     * @param thumbnails to be added to the end.
     * @param position   index of the first existing thumbnail to keep; the thumbnails before it are dropped.
     */
    public void update(List<OTVThumbnail> thumbnails, int position) {
        // Needs a non-null list and 0 <= position <= size. The dropped thumbnails are removed from
        // the list in place, so the list must support remove and add.
        mThumbnails.subList(0, position).clear();
        mThumbnails.addAll(thumbnails);
    }

    void setThumbnails(List<OTVThumbnail> thumbnails) {
        // Kept as given, not copied, so it must already be in increasing startTime order.
        this.mThumbnails = thumbnails;
    }
}
