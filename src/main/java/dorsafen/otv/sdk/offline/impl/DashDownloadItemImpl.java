/*
 * Prepares and runs DASH downloads on top of DownloadItemImpl. When the manifest loads,
 * handlePreparedEvent sorts the first period's representations: video ones become bitrate choices
 * in mVideoBitrateStreamKeyMap and mVideoMediaInfos, and audio and text keys are kept for every
 * download. It then estimates sizes, fetches an offline licence when the period is protected,
 * stores the item and reports it prepared. createDownloader builds a DashDownloader for the chosen
 * keys that writes to the item's cache, while removeDownload and renewLicense manage the licence
 * alongside the base class's cleanup.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.offline.DashDownloader;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadMediaInfo;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

/**
 * A DASH download: streams of the MPD's first period, and for protected content a Widevine
 * offline licence, got with the download's DRM callback.
 */
public class DashDownloadItemImpl extends DownloadItemImpl {
    private static final String TAG = "DashDownloadItemImpl";
    /**
     * Static, so all DASH downloads share these six threads for fetching segments.
     */
    private static final ExecutorService DOWNLOAD_EXECUTOR = Executors.newFixedThreadPool(6);

    /**
     * @param drmCallback DRM callback for the offline licence; null when none can be had
     */
    DashDownloadItemImpl(Context context,
                         OTVDownloadItem downloadItem,
                         OTVMediaDrmCallback drmCallback,
                         OTVDownloadListener listener) {
        mContext = context;
        mDlItem = downloadItem;
        mDlListener = listener;
        mDBRepository = new DownloadRepository(context);
        mMediaDrmCallback = drmCallback;
        // The helper callback sends the manifest result back to this object's handlePreparedEvent
        // or handleDownloadException.
        mDlHelpCallback = new DownloadHelperCallback(this);
    }

    /* (non-Javadoc)
     * Video representations (trick play aside) become the bitrate choices; every audio and text
     * representation is downloaded with them. Live MPDs are refused.
     */
    @Override
    protected void handlePreparedEvent(DownloadHelper downloadHelper) {
        DashManifest manifest = (DashManifest) downloadHelper.getManifest();
        // A missing manifest or one with no period is reported as misformatted, and nothing is
        // stored.
        if (manifest == null || manifest.getPeriodCount() == 0) {
            failWith(OTVDownloadError.ERROR_CONTENT, OTVDownloadError.ERROR_MISFORMATTED_MANIFEST);
            return;
        }
        if (manifest.dynamic) {
            OTVLog.e(TAG, "Live stream can not be supported for D2G: " + mDlItem.getURI());
            failWith(OTVDownloadError.ERROR_CONTENT, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
            return;
        }
        // The duration is in whole seconds; for example, 125400 ms gives 125 s.
        long streamDuration = manifest.durationMs / 1000;
        Period period = manifest.getPeriod(0);
        long sizeWithoutVideo = 0;
        for (int groupIndex = 0; groupIndex < period.adaptationSets.size(); groupIndex++) {
            AdaptationSet adaptationSet = period.adaptationSets.get(groupIndex);
            for (int trackIndex = 0; trackIndex < adaptationSet.representations.size(); trackIndex++) {
                Format format = adaptationSet.representations.get(trackIndex).format;
                // Each key is period 0, the adaptation set's index and the representation's index,
                // matching the loops, so it names exactly one representation.
                StreamKey streamKey = new StreamKey(0, groupIndex, trackIndex);
                // The size is bits per second times seconds, over 8; for example, 2,000,000 bps
                // over 125 s gives 31,250,000 bytes. An unknown or non-positive bitrate counts as
                // 0 bytes.
                long size = (format.bitrate > 0) ? (streamDuration * format.bitrate) / 8 : 0;
                // Trick-play video representations are skipped, so they are never offered and
                // never downloaded.
                if (adaptationSet.type == C.TRACK_TYPE_VIDEO && (format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                    // The map is keyed by bitrate, so for two representations with the same
                    // bitrate the later key replaces the earlier one, while both still get a media
                    // info.
                    mVideoBitrateStreamKeyMap.put(format.bitrate, streamKey);
                    String resolution = (format.width > 0) && (format.height > 0) ? format.width + "x" + format.height : "";
                    OTVDownloadMediaInfo mediaInfo = new OTVDownloadMediaInfo(format.bitrate, resolution, mDlItem.uri);
                    mediaInfo.mTotalSizeInBytesEstimate = size;
                    mVideoMediaInfos.add(mediaInfo);
                } else if (adaptationSet.type == C.TRACK_TYPE_AUDIO) {
                    mAudioStreamKeys.add(streamKey);
                    sizeWithoutVideo += size;
                } else if (adaptationSet.type == C.TRACK_TYPE_TEXT) {
                    mSubtitleStreamKeys.add(streamKey);
                    sizeWithoutVideo += size;
                }
            }
        }

        mDlItem.mAsset.mDuration = streamDuration;
        mDlItem.mAsset.mMediasInfo = new OTVDownloadMediaInfo[mVideoMediaInfos.size()];
        for (int idx = 0; idx < mVideoMediaInfos.size(); idx++) {
            // Each video choice's estimate includes every audio and text stream, since those are
            // downloaded with any video; for example, 31,250,000 + 2,000,000 gives 33,250,000
            // bytes.
            mVideoMediaInfos.get(idx).mTotalSizeInBytesEstimate += sizeWithoutVideo;
            mDlItem.mAsset.mMediasInfo[idx] = new OTVDownloadMediaInfo(mVideoMediaInfos.get(idx));
        }

        if (OfflineLicenseDownloader.isAssetProtected(period)) {
            mDlItem.mAsset.mIsProtected = true;
            try {
                // The licence is fetched before the item is stored, so a failure returns before
                // any database row is written.
                mDlItem.mAsset.mOfflineKeysetId = OfflineLicenseDownloader.downloadLicense(period, mMediaDrmCallback);
            } catch (DrmSession.DrmSessionException e) {
                failWith(OTVDownloadError.ERROR_LICENSE, OTVDownloadError.ERROR_FETCH_LICENSE_FAILURE);
                return;
            }
        }

        // The insert must come first: it sets the item's and asset's ids, which the update done by
        // updateState needs in order to find the rows.
        mDBRepository.insertDownloadItem(mDlItem);
        updateState(OTVDownloadState.STATE_PREPARED);
    }

    @Override
    protected DownloadHelper createDownloadHelper() {
        // The MIME type makes the helper treat the URI as DASH whatever its extension; onPrepared
        // then calls handlePreparedEvent through mDlHelpCallback.
        return DownloadHelper.forMediaItem(new MediaItem.Builder()
                        .setUri(mDlItem.uri)
                        .setMimeType("application/dash+xml")
                        .build(),
                DownloadHelper.getDefaultTrackSelectorParameters(mContext),
                new DefaultRenderersFactory(mContext),
                new DefaultHttpDataSourceFactory("d2g"),
                null /* drmConfiguration */);
    }

    @Override
    protected Downloader createDownloader(Uri uri, List<StreamKey> streamKeys) {
        MediaItem mediaItem = new MediaItem.Builder().setUri(uri).setStreamKeys(streamKeys).build();
        // Only the given stream keys are fetched, and segments go through the item's SimpleCache
        // into its local folder.
        return new DashDownloader(mediaItem, generateCacheFactory(), DOWNLOAD_EXECUTOR);
    }

    /**
     * Releases the offline licence too, when there is one and a callback to reach its server.
     */
    @Override
    void removeDownload() {
        // The licence can only be released when there is a key set id and a callback to reach the
        // licence server.
        if (mDlItem.mAsset.mOfflineKeysetId != null && mMediaDrmCallback != null) {
            OfflineLicenseDownloader.removeLicense(mMediaDrmCallback, mDlItem.mAsset.mOfflineKeysetId);
        }
        super.removeDownload();
    }

    /**
     * Gets a new offline licence for the MPD's first period with the given callback, stores it and
     * releases the old one.
     */
    @Override
    boolean renewLicense(OTVMediaDrmCallback callback) {
        // The manifest is fetched and parsed again, because only the key set id is stored and the
        // period's DRM data is needed.
        Uri uri = Uri.parse(mDlItem.getURI());
        try (InputStream manifestStream = new DataSourceInputStream(
                new DefaultHttpDataSourceFactory("d2g").createDataSource(), new DataSpec(uri))) {
            DashManifest manifest = new DashManifestParser().parse(uri, manifestStream);
            byte[] keySetId = OfflineLicenseDownloader.downloadLicense(manifest.getPeriod(0), callback);
            // When no key set id comes back, the item and its stored licence are left as they
            // were.
            if (keySetId == null) {
                return false;
            }
            byte[] oldKeySetId = mDlItem.mAsset.mOfflineKeysetId;
            mDlItem.mAsset.mOfflineKeysetId = keySetId;
            // The new callback is kept so that a later removeDownload releases the licence through
            // it.
            mMediaDrmCallback = callback;
            // The new key set id is stored before the old licence is released, so the stored item
            // never points at a licence already released.
            mDBRepository.updateDownloadItem(mDlItem);
            if (oldKeySetId != null) {
                OfflineLicenseDownloader.removeLicense(callback, oldKeySetId);
            }
            return true;
        } catch (IOException e) {
            OTVLog.e(TAG, "Licence renewal failed: " + e.getMessage());
            return false;
        }
    }
}
