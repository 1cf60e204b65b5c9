/*
 * Translates ExoPlayer media-source load events into OTV player notifications. A load start raises
 * a one-time MEDIA_INFO_LOAD_START info event, and a completed load reports the requested and
 * effective URLs. A load error reports HTTP failures with codes of 400 or more and may raise a
 * MEDIA_INFO_STALLED event on a read timeout, while a video format change reports the new bitrate.
 * Listeners are set after construction and any of them may stay null, in which case that
 * notification is skipped. Two flags limit repeats: the load-start event fires at most once per
 * instance, and the stall event fires once until a later load completes.
 */
package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import dorsafen.otv.sdk.utility.ExceptionContent;
import dorsafen.otv.sdk.utility.Utils;

final class OTVMediaSourceEventListener implements MediaSourceEventListener {
    private static final String TAG = "OTVSourceEventListener";
    /**
     * Held weakly so this listener does not keep the player alive; get() can return null, and that
     * null is handed to onInfo as it is.
     */
    private WeakReference<OTVMediaPlayer> mMediaPlayer;
    private OTVVideoView.OnNetworkStatisticsListener mNetworkStatisticsListener;
    private OTVMediaPlayer.SourceBitrateChangedListener mSourceBitrateChangedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private boolean mStalledEventFired = false;
    private boolean mLoadStartFired = false;

    OTVMediaSourceEventListener(OTVMediaPlayer mediaPlayer) {
        OTVLog.i(TAG, "Enter");
        mMediaPlayer = new WeakReference<OTVMediaPlayer>(mediaPlayer);
        OTVLog.i(TAG, "Leave");
    }

    void setNetworkStatisticsListener(OTVVideoView.OnNetworkStatisticsListener networkStatisticsListener) {
        mNetworkStatisticsListener = networkStatisticsListener;
    }

    void setSourceBitrateChangedListener(OTVMediaPlayer.SourceBitrateChangedListener sourceBitrateChangedListener) {
        mSourceBitrateChangedListener = sourceBitrateChangedListener;
    }

    void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                              LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // The flag is set only when an info listener exists, so a listener attached after the
        // first load still gets the event on the next one.
        if ((mOnInfoListener != null) && (!mLoadStartFired)) {
            mLoadStartFired = true;
            mOnInfoListener.onInfo(mMediaPlayer.get(), OTVMediaPlayer.MEDIA_INFO_LOAD_START, 0);
        }
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        // A completed load means data is flowing again, so the next read timeout may raise a new
        // stall event.
        mStalledEventFired = false;
        if (mNetworkStatisticsListener != null) {
            // dataSpec.uri is the requested address and loadEventInfo.uri is where data was
            // actually read, and the two differ after a redirect.
            final String uri = loadEventInfo.dataSpec.uri.toString();
            final String effectiveUri = loadEventInfo.uri.toString();
            mNetworkStatisticsListener.onUrlChanged(uri, effectiveUri);
        }
    }

    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                               LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        OTVLog.v(TAG, "Load Canceled");
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                            IOException error, boolean wasCanceled) {
        // loadEventInfo.uri may be null, so the literal text null is logged in its place.
        final String uri = loadEventInfo.uri != null ? loadEventInfo.uri.toString() : "null";
        OTVLog.e(TAG, "Enter with loadEventInfo.uri = " + uri + " IOException =  " + error.getMessage() +
                ", wasCanceled = " + wasCanceled);
        ExceptionContent exceptionContent = Utils.parseException(error);
        OTVLog.e(TAG, "exception type = " + exceptionContent.getType() + ", code = " +
                exceptionContent.getCode() + ", message = " + exceptionContent.getMessage());
        // type 1 is an HTTP error
        if (exceptionContent.getType() == 1 &&
                exceptionContent.getCode() >= 400) {
            // A 404, for example, is reported with its code and message, while redirects and other
            // codes below 400 are not.
            if (mNetworkStatisticsListener != null) {
                mNetworkStatisticsListener.onHttpError(exceptionContent.getCode(), exceptionContent.getMessage());
            }
        }
        // The stall check runs for every error, whatever the HTTP outcome.
        checkStalledEvent(error, wasCanceled);
        OTVLog.e(TAG, "Leave");
    }

    private void checkStalledEvent(IOException error, boolean wasCanceled) {
        // Only a timeout while reading an HTTP response, not one while opening the connection, and
        // only for a load that was not cancelled, counts as a stall.
        if (error instanceof HttpDataSource.HttpDataSourceException) {
            HttpDataSource.HttpDataSourceException httpError = (HttpDataSource.HttpDataSourceException)error;
            if (httpError.type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
                OTVLog.d(TAG, "Got HttpDataSourceException when reading.");
                if ((httpError.getCause() instanceof SocketTimeoutException) &&
                        !wasCanceled) {
                    if (!mStalledEventFired) {
                        OTVLog.w(TAG, "fire stalled event.");
                        if (mOnInfoListener != null) {
                            // The flag is set only when a listener is present, so without one,
                            // later timeouts are still checked each time.
                            mStalledEventFired = true;
                            mOnInfoListener.onInfo(mMediaPlayer.get(), OTVMediaPlayer.MEDIA_INFO_STALLED, 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        OTVLog.v(TAG, "Upstream Discarded");
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        OTVLog.v(TAG, "Downstream Format Changed");

        // Audio and text format changes are ignored; the reported bitrate may be Format.NO_VALUE
        // (-1) when the stream does not declare one.
        if ((mediaLoadData != null) &&
                ((mediaLoadData.trackType == C.TRACK_TYPE_VIDEO) ||
                        (mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT))) {
            if (mSourceBitrateChangedListener != null) {
                mSourceBitrateChangedListener.onBitrateChanged(mediaLoadData.trackFormat.bitrate);
            }

            if (mNetworkStatisticsListener != null) {
                mNetworkStatisticsListener.onSelectedBitrateChange(mediaLoadData.trackFormat.bitrate);
            }
            OTVLog.d(TAG, "Bitrate: " + mediaLoadData.trackFormat.bitrate);
        }
    }

    @Override
    public void onCCTracksChanged(int tracksCount) {
        OTVLog.i(TAG, "Got CC tracks available information: " + tracksCount);
        // The closed-caption track count is forwarded only while the player is still reachable.
        OTVMediaPlayer mediaPlayer = mMediaPlayer.get();
        if (mediaPlayer != null) {
            mediaPlayer.setCCTrackInfo(tracksCount);
        }
    }
}
