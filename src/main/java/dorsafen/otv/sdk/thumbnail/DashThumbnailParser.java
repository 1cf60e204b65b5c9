/*
 * Finds the image adaptation sets in a DASH manifest, picks the representation whose bitrate is
 * closest to a target bandwidth, downloads every sprite sheet segment of it on a worker thread,
 * and cuts the sheets into time-stamped thumbnails for an OTVThumbnailView. parse() reads the
 * manifest on the calling thread and reports through a weakly held listener; a collected listener
 * counts as cancellation. The worker polls the cancel flag between downloads and before building,
 * and cancelParse() waits for it to end. Each period's duration is stored per representation, so
 * segment counts use the length of that period rather than the whole presentation.
 */
package dorsafen.otv.sdk.thumbnail;

import android.content.Context;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.MpdParser;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;
import dorsafen.otv.sdk.utility.Utils;

public class DashThumbnailParser {
    private static final String TAG = "OTVThumbnailParser";

    /**
     * Used only to create the OTVThumbnailView handed to the listener.
     */
    private Context mContext;
    /**
     * Fallback length for segment counts when a representation has no stored period duration; set
     * from the manifest in parse().
     */
    private long mPresentationDurationMs = 0;
    /**
     * Target bitrate for selectRepresentation; with the default MAX_VALUE the highest positive
     * bitrate is closest, so it wins.
     */
    private int mBandwidth = Integer.MAX_VALUE;
    private List<Representation.MultiSegmentRepresentation> mThumbnailRepresentations;
    private Representation.MultiSegmentRepresentation mSelectedRepresentation;
    /**
     * Keyed by object identity, so each representation instance maps to the duration of the period
     * it was found in; filled by traversePeriodsForThumbnails and read by generateUriList.
     */
    private final Map<Representation, Long> mPeriodDurationsMs = new IdentityHashMap<>();
    /**
     * Worker started by parse(); cancelParse() joins it.
     */
    private Thread mBuildThread;
    /**
     * Upper bound on the sheet width and height accepted by generateThumbnailWithTiles.
     */
    private static final int TILE_MAX_DIMENSION = 65536;
    /**
     * Weak, so the parser does not keep the listener alive; once it is collected, isCancelled() is
     * true and every notify helper does nothing.
     */
    private WeakReference<IOTVThumbnailListener> mThumbnailPreparationListener;
    /**
     * Volatile because the calling thread writes it in parse() and cancelParse() while the worker
     * reads it.
     */
    private volatile boolean mCancelled = false;

    public DashThumbnailParser(Context context) {
        OTVLog.i(TAG, "Enter");
        this.mContext = context;
        OTVLog.i(TAG, "Leave");
    }

    public int getBandwidth() {
        return this.mBandwidth;
    }

    public void setBandwidth(int bandwidth) {
        this.mBandwidth = bandwidth;
    }

    /**
     * <p>Makes a request to the passed MPD Url to retreive all Thumbnail Representations.
     * Then downloads all the data for the representation closest to the configured Bandwidth.
     * Validates the thumbnails then calls the listener with the thumbnails or the error if one exists.</p>
     *
     * @param playbackUrl should be the full mpd that is playing the video stream to enable thumbnails.
     * @param drmToken    passed to the manifest parser.
     * @param listener    this will be notified when the parsing has been completed.
     */
    public void parse(String playbackUrl, String drmToken, IOTVThumbnailListener listener) {
        // Cleared first so a parser that was cancelled before can run a new parse.
        mCancelled = false;
        mThumbnailPreparationListener = new WeakReference<>(listener);
        // Runs on the calling thread; a null manifest ends the call with a parsing error.
        DashManifest manifest = MpdParser.parseDashManifest(playbackUrl, drmToken);
        if (manifest == null) {
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
            return;
        }
        // Dynamic manifests stop here without any listener callback.
        if (manifest.dynamic) {
            OTVLog.d(TAG, "Live thumbnails currently not supported");
            return;
        }

        // Must come before selectRepresentation, which reads this list; it also fills
        // mPeriodDurationsMs for generateUriList.
        mThumbnailRepresentations = traversePeriodsForThumbnails(manifest);
        mPresentationDurationMs = manifest.durationMs;
        selectRepresentation();
        if (mSelectedRepresentation == null) {
            OTVLog.d(TAG, "No thumbnails found");
            notifyNoThumbnails();
            return;
        }

        // Sent on the calling thread before the worker starts, so it comes before every callback
        // the worker raises.
        notifyPreparing();
        mBuildThread = new Thread(() -> prepareThumbnails());
        mBuildThread.start();
    }

    /**
     * Sets the flag the worker polls, then blocks until the worker ends; a download already in
     * progress is allowed to finish. If the wait is interrupted, the interrupt status is restored.
     */
    public void cancelParse() {
        mCancelled = true;
        if (mBuildThread != null) {
            try {
                mBuildThread.join();
            } catch (InterruptedException e) {
                OTVLog.w(TAG, "thread interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Worker body. prepared is sent only when both the downloads and the build give a non-empty
     * result. An empty set from cancellation or from zero segments sends nothing, while the
     * helpers report their own errors.
     */
    private void prepareThumbnails() {
        if (isCancelled()) {
            return;
        }

        OTVLog.d(TAG, "Downloading thumbnail set…");
        List<byte[]> thumbnailSet = batchDownloadImages(generateUriList(mSelectedRepresentation));
        OTVLog.d(TAG, "Thumbnail set downloaded");
        // Checked again after the downloads, because a cancel during the last request is only seen
        // here.
        if (!isCancelled() && !thumbnailSet.isEmpty()) {
            OTVThumbnailView thumbnailView = createThumbnailView(thumbnailSet);
            if (!thumbnailView.getThumbnails().isEmpty()) {
                notifyPrepared(thumbnailView);
            }
        }
    }

    /**
     * Turns the raw sheets, in segment order, into one view holding every thumbnail.
     */
    OTVThumbnailView createThumbnailView(List<byte[]> thumbnailSet) {
        OTVThumbnailView thumbnailView = new OTVThumbnailView(this.mContext);
        List<OTVThumbnail> thumbnails = generateThumbnailWithTiles(thumbnailSet);
        thumbnailView.setThumbnails(thumbnails);
        return thumbnailView;
    }

    private List<String> generateUriList(Representation.MultiSegmentRepresentation representation) {
        List<String> result = new ArrayList<>();
        // Entry i of the list is segment start + i, and generateThumbnailWithTiles relies on this
        // when it pairs sheets with segment times.
        long start = representation.getFirstSegmentNum();
        Long periodDurationMs = mPeriodDurationsMs.get(representation);
        // getSegmentCount takes microseconds, so a 120,000 ms period is passed as 120,000,000 µs.
        long durationMs = periodDurationMs != null ? periodDurationMs : mPresentationDurationMs;
        long count = (representation.getSegmentCount(durationMs * 1000L));

        for (int i = 0; i < count; i++) {
            RangedUri uri = representation.getSegmentUrl(start + i);
            // Relative segment addresses are resolved against the representation's base URL.
            String mpdUrl = uri.resolveUriString(representation.baseUrl);
            result.add(mpdUrl);
        }

        return result;
    }

    /**
     * Only a strictly smaller distance replaces the current pick, so the first of any ties stays.
     * Example: with bandwidth 500,000 and bitrates 200,000, 800,000 and 400,000, the distances are
     * 300,000, 300,000 and 100,000, so 400,000 is chosen.
     */
    private void selectRepresentation() {
        if (mThumbnailRepresentations.isEmpty()) {
            mSelectedRepresentation = null;
            return;
        }

        Representation.MultiSegmentRepresentation selectedRepresentation = mThumbnailRepresentations.get(0);
        for (Representation.MultiSegmentRepresentation representation : mThumbnailRepresentations) {
            if (Math.abs(representation.format.bitrate - mBandwidth) < Math.abs(selectedRepresentation.format.bitrate - mBandwidth)) {
                selectedRepresentation = representation;
            }
        }
        mSelectedRepresentation = selectedRepresentation;
    }

    /**
     * Downloads one at a time in list order, so sheet i matches segment first + i. Any non-200
     * response reports ERROR_IO and discards the sheets already fetched. A cancel seen between
     * requests returns an empty list without a callback.
     */
    List<byte[]> batchDownloadImages(List<String> thumbnailUris) {
        List<byte[]> thumbnailSet = new ArrayList<>();

        for (String uri : thumbnailUris) {
            if (isCancelled()) {
                return Collections.emptyList();
            }

            OTVLog.d(TAG, "Downloading thumbnail sprite from " + uri);
            SimpleHttpRequest simpleHttpRequest = new SimpleHttpRequest(uri, null, null);
            simpleHttpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);

            if (simpleHttpRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                thumbnailSet.add(simpleHttpRequest.getResponseData());
            } else {
                OTVLog.w(TAG, "Error downloading thumbnail sprite from " + uri +
                        ". Response code: " + simpleHttpRequest.getResponseCode());
                notifyError(OTVThumbnailError.ERROR_IO);
                return Collections.emptyList();
            }
        }

        return thumbnailSet;
    }

    private IOTVThumbnailListener getListener() {
        return mThumbnailPreparationListener == null ? null : mThumbnailPreparationListener.get();
    }

    /**
     * A collected listener counts as cancelled, since no one is left to receive results.
     */
    private boolean isCancelled() {
        return mCancelled || getListener() == null;
    }

    /**
     * Each notify helper runs on the thread that raised it; notifyError and notifyPrepared can run
     * on the worker.
     */
    private void notifyNoThumbnails() {
        IOTVThumbnailListener thumbnailListener = getListener();
        if (thumbnailListener != null) {
            thumbnailListener.noThumbnails();
        }
    }

    private void notifyPreparing() {
        IOTVThumbnailListener thumbnailListener = getListener();
        if (thumbnailListener != null) {
            thumbnailListener.preparing();
        }
    }

    private void notifyPrepared(OTVThumbnailView thumbnailView) {
        IOTVThumbnailListener thumbnailListener = getListener();
        if (thumbnailListener != null) {
            thumbnailListener.prepared(thumbnailView);
        }
    }

    private void notifyError(int error) {
        IOTVThumbnailListener thumbnailListener = getListener();
        if (thumbnailListener != null) {
            thumbnailListener.error(error);
        }
    }


    /**
     * Validates the sheet size and the grid label once, then turns each sheet into thumbnails. If
     * any sheet fails, everything gathered so far is cleared, so the result is either complete or
     * empty.
     */
    private List<OTVThumbnail> generateThumbnailWithTiles(List<byte[]> allSpriteSheet) {
        List<OTVThumbnail> allEssentialThumb = new ArrayList<>();
        if (mSelectedRepresentation == null) {
            OTVLog.w(TAG, "The selected representation is null");
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
            return allEssentialThumb;
        }
        int limit = TILE_MAX_DIMENSION;
        // These are the dimensions of the whole sprite sheet; ThumbnailBuilder divides them by the
        // grid to get each cell.
        int tileWidth = mSelectedRepresentation.format.width;
        int tileHeight = mSelectedRepresentation.format.height;
        if (tileWidth > limit || tileHeight > limit) {
            OTVLog.w(TAG, "The tile dimension is invalid, width = " + tileWidth + ", height = " + tileHeight);
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
            return allEssentialThumb;
        }

        Pair<Integer, Integer> essentialValue = parseEssential();
        if (essentialValue == null) {
            OTVLog.w(TAG, "The essential value is invalid : " + mSelectedRepresentation.format.label);
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
            return allEssentialThumb;
        }

        long startSeg = mSelectedRepresentation.getFirstSegmentNum();

        for (int index = 0; index < allSpriteSheet.size(); index++) {

            byte[] spriteSheet = allSpriteSheet.get(index);
            // The sheet at list position index came from this segment number, which supplies its
            // start time and duration.
            long tileIndex = startSeg + index;
            List<OTVThumbnail> thumbnailList = extractThumbnailsFromSprite(spriteSheet, tileIndex, essentialValue.first, essentialValue.second);

            if (thumbnailList.isEmpty()) {
                OTVLog.w(TAG, "Generate thumbnails failed.");
                allEssentialThumb.clear();
                break;
            }

            allEssentialThumb.addAll(thumbnailList);
        }


        return allEssentialThumb;
    }

    /**
     * A failure reports an error and returns an empty list, which makes the caller discard all
     * thumbnails. An OutOfMemoryError from decoding or cropping a large sheet is reported as
     * ERROR_MEMORY instead of propagating.
     */
    private List<OTVThumbnail> extractThumbnailsFromSprite(byte[] spriteSheet, long tileIndex, int colCount, int rowCount) {
        // The duration of the segment holding the sprite sheet
        long duration = mSelectedRepresentation.getDurationUs(tileIndex, C.TIME_UNSET);
        // The startTimeUs is the Segment index presentation time.
        long startTimeUs = mSelectedRepresentation.getTimeUs(tileIndex) - mSelectedRepresentation.presentationTimeOffsetUs;

        try {
            ThumbnailBuilder builder = ThumbnailBuilder.createBuilder(startTimeUs, duration, colCount, rowCount, mSelectedRepresentation.format.width, mSelectedRepresentation.format.height, spriteSheet);
            return builder.build();
        } catch (IllegalArgumentException e) {
            OTVLog.w(TAG, "Error building thumbnails: " + e.getMessage());
            notifyError(OTVThumbnailError.ERROR_DATA_PARSING);
        } catch (OutOfMemoryError e) {
            OTVLog.w(TAG, "Error building thumbnails: " + e.getMessage());
            notifyError(OTVThumbnailError.ERROR_MEMORY);
        }

        return Collections.emptyList();
    }

    /**
     * Representations are appended in period order and mapped to the duration of their own period.
     */
    List<Representation.MultiSegmentRepresentation> traversePeriodsForThumbnails(DashManifest manifest) {
        List<Representation.MultiSegmentRepresentation> representations = new ArrayList<>();

        for (int i = 0; i < manifest.getPeriodCount(); i++) {
            Period period = manifest.getPeriod(i);
            // Marks where this period's entries begin, so only they receive its duration below.
            int firstIndex = representations.size();
            traverseAdaptationSetsForThumbnails(representations, period);
            long periodDurationMs = manifest.getPeriodDurationMs(i);
            for (int j = firstIndex; j < representations.size(); j++) {
                mPeriodDurationsMs.put(representations.get(j), periodDurationMs);
            }
        }

        return representations;
    }

    private void traverseAdaptationSetsForThumbnails(List<Representation.MultiSegmentRepresentation> representations, Period
            period) {
        for (AdaptationSet adaptationSet : period.adaptationSets) {
            // Thumbnail (image) track type
            if (adaptationSet.type == 10001) {
                traverseRepresentationsForThumbnails(representations, adaptationSet);
            }
        }
    }

    /**
     * Only multi-segment representations are kept, because generateUriList needs segment numbers
     * to fetch each sheet.
     */
    private void traverseRepresentationsForThumbnails(List<Representation.MultiSegmentRepresentation> representations, AdaptationSet adaptationSet) {
        for (Representation representation : adaptationSet.representations) {
            if (representation instanceof Representation.MultiSegmentRepresentation) {
                representations.add((Representation.MultiSegmentRepresentation) representation);
            }
        }
    }

    /**
     * Reads the grid from the format label as "<columns>x<rows>", so "5x2" gives (5, 2).
     */
    private Pair<Integer, Integer> parseEssential() {
        Pair<Integer, Integer> essentialValue = null;
        try {
            String[] essential = mSelectedRepresentation.format.label.split("x");
            if (essential.length == 2) {
                int columns = Integer.parseInt(essential[0]);
                int rows = Integer.parseInt(essential[1]);
                // Returns null when the label does not split into exactly two parts, when a number
                // fails to parse, when either count is not positive, or when there are more
                // columns than width pixels or more rows than height pixels. A null label throws
                // inside the try and also gives null.
                if (columns > 0 && rows > 0
                        && columns <= mSelectedRepresentation.format.width
                        && rows <= mSelectedRepresentation.format.height) {
                    essentialValue = Utils.createPair(columns, rows);
                }
            }
        } catch (Exception e) {
            OTVLog.w(TAG, e.getMessage());
        }

        return essentialValue;
    }

    /**
     * Sets the selection directly, bypassing parse() and selectRepresentation.
     */
    void injectSelectedRepresentation(Representation.MultiSegmentRepresentation representation) {
        this.mSelectedRepresentation = representation;
    }

    /**
     * Sets the listener directly without starting a parse; it is still held weakly.
     */
    void injectThumbnailListener(IOTVThumbnailListener thumbnailListener) {
        this.mThumbnailPreparationListener = new WeakReference<>(thumbnailListener);
    }
}
