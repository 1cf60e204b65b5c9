package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

/**
 * One download: reads the stream's manifest (the subclass picks the streams it offers), then
 * copies the chosen streams into a SimpleCache at the item's local folder on a DownloadThread,
 * keeping the item, the database and the listener up to date. Operations run on the download
 * manager's thread; progress, completion and failures come from the DownloadThread.
 */
public abstract class DownloadItemImpl {
    private static final String TAG = "DownloadItemImpl";

    protected Context mContext;
    protected OTVDownloadItem mDlItem;
    protected OTVDownloadListener mDlListener;
    protected DownloadRepository mDBRepository;
    protected OTVMediaDrmCallback mMediaDrmCallback;
    protected DownloadHelperCallback mDlHelpCallback;

    /**
     * Filled when the manifest is read: audio and subtitle streams, downloaded with any video.
     */
    protected List<StreamKey> mAudioStreamKeys = new ArrayList<>();
    protected List<StreamKey> mSubtitleStreamKeys = new ArrayList<>();
    /**
     * The video streams by bitrate, in ascending order, with their media infos; startDownload picks one.
     */
    protected Map<Integer, StreamKey> mVideoBitrateStreamKeyMap = new TreeMap<>();
    protected List<OTVDownloadMediaInfo> mVideoMediaInfos = new ArrayList<>();

    private volatile DownloadThread mDownloadThread;
    private volatile Downloader mDownloader;
    private SimpleCache mSimpleCache;

    protected DownloadItemImpl() {
    }

    /**
     * Used by unit tests to inject specific objects; the injected thread and downloader serve the
     * first start.
     */
    protected DownloadItemImpl(Context context, OTVDownloadItem downloadItem, OTVDownloadListener listener,
                               DownloadRepository repository, DownloadHelperCallback dlHelperCallback,
                               DownloadThread dlThread, Downloader downloader) {
        mContext = context;
        mDlItem = downloadItem;
        mDlListener = listener;
        mDBRepository = repository;
        mDlHelpCallback = dlHelperCallback;
        mDownloadThread = dlThread;
        mDownloader = downloader;
    }

    /**
     * Fills the item's asset from the loaded manifest, stores the item and reports it prepared.
     */
    protected abstract void handlePreparedEvent(DownloadHelper downloadHelper);

    protected abstract DownloadHelper createDownloadHelper();

    protected abstract Downloader createDownloader(Uri uri, List<StreamKey> streamKeys);

    OTVDownloadItem getDlItem() {
        return mDlItem;
    }

    /**
     * The cache of this download's folder, opened on first use. Only one cache may be open per
     * folder, so a player borrows this one and hands it back with releaseSimpleCache.
     */
    synchronized SimpleCache getSimpleCache() {
        if (mSimpleCache == null) {
            mSimpleCache = new SimpleCache(new File(mDlItem.getLocalURI()), new NoOpCacheEvictor(),
                    new ExoDatabaseProvider(mContext));
        }
        return mSimpleCache;
    }

    /**
     * Closes the cache, unless the download still writes to it.
     */
    synchronized void releaseSimpleCache() {
        if (mSimpleCache != null && !isDownloading()) {
            mSimpleCache.release();
            mSimpleCache = null;
        }
    }

    protected CacheDataSource.Factory generateCacheFactory() {
        return new CacheDataSource.Factory()
                .setCache(getSimpleCache())
                .setUpstreamDataSourceFactory(new DefaultHttpDataSourceFactory("d2g"));
    }

    /**
     * Starts reading the manifest; handlePreparedEvent or handleDownloadException follows.
     */
    void loadManifest() {
        OTVLog.i(TAG, "Enter with uri = " + mDlItem.getURI());
        createDownloadHelper().prepare(mDlHelpCallback);
    }

    /**
     * Takes up an item read from the database. One that was running when the process ended is
     * paused, to be resumed or started again.
     */
    void setupDownloadItemImp() {
        if (mDlItem.getState() == OTVDownloadState.STATE_RUNNING) {
            updateState(OTVDownloadState.STATE_PAUSED);
        }
    }

    /**
     * Downloads the video stream of the highest bitrate not above maxBitrate (any, when it is not
     * positive; the lowest, when all are above it) with every audio and subtitle stream. An item
     * read from the database downloads the streams it had chosen.
     */
    void startDownload(int maxBitrate) {
        OTVLog.i(TAG, "Enter with maxBitrate = " + maxBitrate);
        List<StreamKey> streamKeys = new ArrayList<>();
        if (mVideoBitrateStreamKeyMap.isEmpty()) {
            streamKeys.addAll(Utils.decodeStreamKeys(mDlItem.getAsset().getStreamKeys()));
        } else {
            Integer chosenBitrate = null;
            for (Integer bitrate : mVideoBitrateStreamKeyMap.keySet()) {
                if (chosenBitrate == null || maxBitrate <= 0 || bitrate <= maxBitrate) {
                    chosenBitrate = bitrate;
                }
            }
            streamKeys.add(mVideoBitrateStreamKeyMap.get(chosenBitrate));
            if (mDlItem.mAsset.mMediasInfo != null) {
                for (OTVDownloadMediaInfo mediaInfo : mDlItem.mAsset.mMediasInfo) {
                    mediaInfo.mSelected = (mediaInfo.mBitrate == chosenBitrate);
                }
            }
        }
        streamKeys.addAll(mAudioStreamKeys);
        streamKeys.addAll(mSubtitleStreamKeys);
        if (streamKeys.isEmpty()) {
            failWith(OTVDownloadError.ERROR_CONTENT, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
            return;
        }
        mDlItem.mAsset.mStreamKeys = Utils.encodeStreamKeys(streamKeys);
        if (mDlItem.mStartTime == 0) {
            mDlItem.mStartTime = System.currentTimeMillis();
        }
        startDownloadThread(streamKeys);
    }

    void pauseDownload() {
        if (mDlItem.getState() == OTVDownloadState.STATE_RUNNING) {
            stopDownloadThread();
            updateState(OTVDownloadState.STATE_PAUSED);
        }
    }

    void resumeDownload() {
        if (mDlItem.getState() == OTVDownloadState.STATE_PAUSED) {
            startDownloadThread(Utils.decodeStreamKeys(mDlItem.getAsset().getStreamKeys()));
        }
    }

    /**
     * Stops the download, deletes its folder and its database rows, and reports it removed.
     */
    void removeDownload() {
        OTVLog.i(TAG, "Enter with uuid = " + mDlItem.getUUID());
        stopDownloadThread();
        synchronized (this) {
            if (mSimpleCache != null) {
                mSimpleCache.release();
                mSimpleCache = null;
            }
        }
        File folder = new File(mDlItem.getLocalURI());
        if (folder.exists()) {
            Utils.deleteFolder(folder);
        }
        mDBRepository.deleteDownloadItem(mDlItem);
        updateState(OTVDownloadState.STATE_REMOVED);
    }

    /**
     * Only protected DASH downloads hold a licence that can be renewed.
     */
    boolean renewLicense(OTVMediaDrmCallback callback) {
        return false;
    }

    /**
     * Sets, stores and reports a new state; the same state again, or any state after removal,
     * changes nothing.
     */
    synchronized void updateState(OTVDownloadState state) {
        OTVDownloadState current = mDlItem.getState();
        if (current == state || current == OTVDownloadState.STATE_REMOVED) {
            return;
        }
        OTVLog.i(TAG, mDlItem.getUUID() + ": " + current + " -> " + state);
        mDlItem.mState = state;
        if (state != OTVDownloadState.STATE_REMOVED) {
            mDBRepository.updateDownloadItem(mDlItem);
        }
        if (mDlListener != null) {
            mDlListener.onDownloadStateChange(mDlItem, state);
        }
    }

    /**
     * Records the progress on the item and its chosen media info, and stores them. Times are in ms
     * and count from the first start; the bitrate is in bits per second.
     */
    void updateDownloadProgress(long contentLength, long bytesDownloaded, float percent) {
        mDlItem.mTimeElapsed = System.currentTimeMillis() - mDlItem.mStartTime;
        mDlItem.mBitsDownloaded = bytesDownloaded * 8;
        mDlItem.mProgress = percent;
        if (mDlItem.mTimeElapsed > 0) {
            mDlItem.mBitrateEstimate = mDlItem.mBitsDownloaded * 1000 / mDlItem.mTimeElapsed;
        }
        if (percent > 0) {
            mDlItem.mTimeRemaining = (long) (mDlItem.mTimeElapsed * (100 - percent) / percent);
        }
        OTVDownloadMediaInfo selected = mDlItem.getAsset().getSelectedMediaInfo();
        if (selected != null) {
            selected.mTotalSizeInBytesDownloaded = bytesDownloaded;
        }
        mDBRepository.updateDownloadItem(mDlItem);
    }

    void handleDownloadComplete() {
        mDownloader = null;
        mDlItem.mProgress = 100;
        mDlItem.mTimeRemaining = 0;
        updateState(OTVDownloadState.STATE_COMPLETED);
    }

    /**
     * Reports a failed manifest load or download with the error it maps to.
     */
    void handleDownloadException(IOException exception) {
        OTVLog.w(TAG, "Download failed: " + exception.getMessage());
        mDownloader = null;
        ExceptionContent content = Utils.parseException(exception);
        switch (content.getType()) {
            case ExceptionContent.EXCEPTION_TYPE_INVALID_RESPONSE:
                failWith(OTVDownloadError.ERROR_NETWORK,
                        content.getCode() == 403 ? OTVDownloadError.ERROR_NETWORK_HTTP_403
                                : content.getCode() == 404 ? OTVDownloadError.ERROR_NETWORK_HTTP_404
                                : OTVDownloadError.ERROR_NETWORK);
                break;
            case ExceptionContent.EXCEPTION_TYPE_HTTP_DATA_SOURCE:
                failWith(OTVDownloadError.ERROR_NETWORK, OTVDownloadError.ERROR_NETWORK_HTTP_UNREACHABLE);
                break;
            case ExceptionContent.EXCEPTION_TYPE_PARSER_ERROR:
                failWith(OTVDownloadError.ERROR_CONTENT, OTVDownloadError.ERROR_MISFORMATTED_MANIFEST);
                break;
            case ExceptionContent.EXCEPTION_TYPE_INSUFFICIENT_DISK_SPACE:
                failWith(OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE);
                break;
            case ExceptionContent.EXCEPTION_TYPE_LIVE_CONTENT_UNSUPPORTED:
                failWith(OTVDownloadError.ERROR_CONTENT, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
                break;
            default:
                failWith(OTVDownloadError.ERROR_UNKNOWN, OTVDownloadError.ERROR_NONE);
                break;
        }
    }

    protected void failWith(int what, int extra) {
        mDlItem.mErrorWhat = what;
        mDlItem.mErrorExtra = extra;
        updateState(OTVDownloadState.STATE_FAILED);
    }

    private boolean isDownloading() {
        DownloadThread thread = mDownloadThread;
        return thread != null && thread.isAlive();
    }

    private void startDownloadThread(List<StreamKey> streamKeys) {
        if (isDownloading()) {
            return;
        }
        if (mDownloader == null) {
            mDownloader = createDownloader(Uri.parse(mDlItem.getURI()), streamKeys);
        }
        if (mDownloadThread == null || mDownloadThread.getState() != Thread.State.NEW) {
            mDownloadThread = new DownloadThread(this, mDownloader);
        }
        updateState(OTVDownloadState.STATE_RUNNING);
        mDownloadThread.start();
    }

    private void stopDownloadThread() {
        DownloadThread thread = mDownloadThread;
        Downloader downloader = mDownloader;
        if (thread != null && thread.isAlive()) {
            thread.cancelDownload();
            if (downloader != null) {
                downloader.cancel();
            }
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mDownloader = null;
    }
}
