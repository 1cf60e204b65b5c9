package dorsafen.otv.sdk;

import android.media.MediaPlayer;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.source.MediaSource;

import dorsafen.otv.sdk.drm.ProvisionException;
import dorsafen.otv.sdk.drm.SSPException;

/**
 * <p>
 * {@link OTVDrmSessionEventListener} is a listener for DRM management events.
 * </p>
 */
public class OTVDrmSessionEventListener implements DrmSessionEventListener {

    /**
     * The tag is 22 characters, one under the 23-character limit that OTVLog.checkTag warns about.
     * This listener maps ExoPlayer DRM failures to error codes on the supplied error listener and
     * only logs the other DRM events.
     */
    private static final String TAG = "OTVDrmSessionEventList";
    private OTVMediaPlayer mMediaPlayer;
    private MediaPlayer.OnErrorListener mErrorListener;

    /**
     * Create a new instance of {@code OTVDrmSessionEventListener}
     * @param mediaPlayer
     */
    OTVDrmSessionEventListener(OTVMediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
    }

    /**
     * Register a callback to be invoked when an error occurs during DRM event management.
     * @param listener
     */
    void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        // mErrorListener is dereferenced with no null check in onDrmSessionManagerError. It must
        // be set before any DRM error can be reported.
        mErrorListener = listener;
    }

    /**
     * Called each time a drm session is acquired.
     * Handles {@code DrmSessionEventListener#onDrmSessionAcquired}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} identifying the media period that
     * acquired a DRM session, or null if the event is not associated with a specific media
     * period.
     */
    @Override
    public void onDrmSessionAcquired(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Session Acquired");
    }

    /**
     * Called each time DRM keys are loaded.
     * Handles {@code DrmSessionEventListener#onDrmKeysLoaded}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} identifying the media period that
     * loaded the DRM keys, or null if the event is not associated with a specific media
     * period.
     */
    @Override
    public void onDrmKeysLoaded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Loaded");
    }

    /**
     * Called when a drm error occurs.
     * Handles {@code DrmSessionEventListener#onDrmSessionManagerError}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} of the media period whose DRM session
     * manager encountered the error, or null if the event is not associated with a specific
     * media period.
     * @param exception The corresponding exception.
     */
    @Override
    public void onDrmSessionManagerError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId,
                                         Exception exception) {
        // A null exception is ignored, and no error reaches the listener.
        if (exception != null) {
            // The instanceof checks run from most specific to least. Anything unmatched falls
            // through to the final branch and is reported as -1361. A new exception type must be
            // tested before that final else.
            if (exception instanceof KeysExpiredException) {
                OTVLog.e(TAG, "DRM license keys have expired: " + exception.getMessage());
                mErrorListener.onError(mMediaPlayer, -1358, 0);
            } else if (exception instanceof DrmSession.DrmSessionException) {
                // The cause usually carries the real failure, so its message is logged. When there
                // is no cause, the session exception's own message is used.
                Throwable throwable = exception.getCause();
                if (throwable == null)
                    throwable = exception;
                OTVLog.e(TAG, "DRM Session Exception: " + throwable.getMessage());
                mErrorListener.onError(mMediaPlayer, -1359, 0);
            } else if (exception instanceof DefaultDrmSessionManager.MissingSchemeDataException ) {
                OTVLog.e(TAG, "Missing Scheme data for session: " + exception.getMessage());
                mErrorListener.onError(mMediaPlayer, -1360, 0);
            } else if (exception instanceof MediaDrmCallbackException) {
                // This is logged before the cause is examined, so the unknown-cause branch below
                // reports without a log line of its own.
                OTVLog.e(TAG,"MediaDrmCallback Exception: " + exception.getMessage());
                Throwable throwable = exception.getCause();
                // Only this branch passes a non-zero extra: the SSPException's own error code. A
                // provisioning failure becomes -3200. Any other cause, including null, becomes
                // -1361, the same code as the generic branch.
                if (throwable instanceof SSPException ) {
                    int error = ((SSPException) throwable).getErrorCode();
                    OTVLog.e(TAG,"SSP error: code = " + error + "  error message: " +  throwable.getMessage());
                    mErrorListener.onError(mMediaPlayer, -3100, error);
                } else if (throwable instanceof ProvisionException) {
                    OTVLog.e(TAG,"Got provision failure");
                    mErrorListener.onError(mMediaPlayer, -3200, 0);
                } else {
                    // unknown error
                    mErrorListener.onError(mMediaPlayer, -1361, 0);
                }
            } else {
                OTVLog.e(TAG, "Drm session manager error: " + exception.getMessage());
                mErrorListener.onError(mMediaPlayer, -1361, 0);
            }
        }
    }

    /**
     * Called each time offline DRM keys are restored.
     * Handles {@code DrmSessionEventListener#onDrmKeysRestored}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} identifying the media period that
     * restored the keys, or null if the event is not associated with a specific media period.
     */
    @Override
    public void onDrmKeysRestored(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Restored");
    }

    /**
     * Called each time offline DRM keys are removed.
     * Handles {@code DrmSessionEventListener#onDrmKeysRemoved}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} identifying the media period that
     * removed the keys, or null if the event is not associated with a specific media
     * period.
     */
    @Override
    public void onDrmKeysRemoved(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Keys Removed");
    }

    /**
     * Called each time a drm session is released.
     * Handles {@code DrmSessionEventListener#onDrmSessionReleased}
     * @param windowIndex The window index in the timeline to which the media period belongs.
     * @param mediaPeriodId The {@link MediaSource.MediaPeriodId} identifying the media period that released
     * a DRM session, or null if the event is not associated with a specific media period.
     */
    @Override
    public void onDrmSessionReleased(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId) {
        OTVLog.v(TAG, "Drm Session Released");
    }
}
