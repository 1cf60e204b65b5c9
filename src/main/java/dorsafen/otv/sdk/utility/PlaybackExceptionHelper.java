package dorsafen.otv.sdk.utility;

import android.media.MediaCodec;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.dash.DashManifestStaleException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.OTVMediaPlayer;
import dorsafen.otv.sdk.hls.PRMDecryptor;

/**
 * The helper class to deal with ExoPlaybackException.
 * @hide
 */
public class PlaybackExceptionHelper {
    private static final String TAG = "PBExceptionHelper";

    /**
     * Only static helpers are offered. The private constructor keeps the class from being
     * instantiated.
     */
    private PlaybackExceptionHelper() {
    }

    /**
     * @param ex exception to be analyzed.
     * @return true if the exception can be ignored to recover.
     */
    public static boolean isRecoverableException(ExoPlaybackException ex) {
        // Only a source error whose cause chain holds a BehindLiveWindowException counts as
        // recoverable. Renderer and unexpected errors always return false here.
        final Throwable th = getExceptionCause(ex);
        return (th instanceof BehindLiveWindowException);
    }

    /**
     * To broadcast appropriate OnErrorListener events to the caller based on the underlying cause of
     * ExoPlaybackException.
     * @param player the player.
     * @param listener the available error listener.
     * @param ex exception to be analyzed.
     */
    public static void fireErrorEvents(OTVMediaPlayer player, MediaPlayer.OnErrorListener listener, ExoPlaybackException ex) {
        // These defaults are reported when no branch below matches. That includes a null cause
        // from getExceptionCause.
        int what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
        int extra = 0;
        final Throwable th = getExceptionCause(ex);
        if (th instanceof HttpDataSource.HttpDataSourceException) {
            extra = MediaPlayer.MEDIA_ERROR_IO;
            OTVLog.w(TAG, "report MEDIA_ERROR_IO error");
        } else if (th instanceof MediaCodecRenderer.DecoderInitializationException) {
            extra = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
            OTVLog.w(TAG, "report MEDIA_ERROR_UNSUPPORTED");
        } else if (th instanceof MediaCodec.CryptoException) {
            what = OTVMediaPlayer.MEDIA_ERROR_OPY_DRM_DECRYPTION_FAILURE;
            // For crypto failures, extra carries the codec's own error code rather than a
            // MediaPlayer constant.
            extra = ((MediaCodec.CryptoException) th).getErrorCode();
            OTVLog.w(TAG, "report DRM_DECRYPTION_FAILURE");
        } else if (th instanceof DashManifestStaleException) {
            extra = MediaPlayer.MEDIA_ERROR_MALFORMED;
            OTVLog.w(TAG, "report MEDIA_ERROR_MALFORMED");
        } else if (th instanceof PRMDecryptor.PRMRuntimeException) {
            // get type and status code for PRM error.
            final PRMDecryptor.PRMRuntimeException prmException = (PRMDecryptor.PRMRuntimeException)th;
            // A PRM type of EXCEPTION_TYPE_CONNECT reports MEDIA_ERROR_CONNECT and any other type reports
            // MEDIA_ERROR_PAK. Extra carries the PRM error code unchanged.
            what = (prmException.getType() == PRMDecryptor.PRMRuntimeException.EXCEPTION_TYPE_CONNECT)
                    ? OTVMediaPlayer.MEDIA_ERROR_CONNECT
                    : OTVMediaPlayer.MEDIA_ERROR_PAK;
            extra = prmException.getErrorCode();
            OTVLog.w(TAG, "report PRM exception : " + th.getMessage());
        } else {
            // A renderer error whose cause matched nothing above is still reported as unsupported.
            if (ex.type == ExoPlaybackException.TYPE_RENDERER) {
                extra = MediaPlayer.MEDIA_ERROR_UNSUPPORTED;
                OTVLog.w(TAG, "report MEDIA_ERROR_UNSUPPORTED error ");
            } else {
                OTVLog.w(TAG, "report MEDIA_ERROR_UNKNOWN error ");
            }
        }

        // Without a listener the error is only logged.
        if (listener != null) {
            listener.onError(player, what, extra);
        }
    }

    /**
     * Returns null for a source error whose chain holds none of the four wanted types, and for any
     * other error type.
     */
    static final Throwable getExceptionCause(ExoPlaybackException error) {
        Throwable ret = null;
        if (error.type == ExoPlaybackException.TYPE_SOURCE) {
            // the wanted exception may be deep in the chained causes, so we have to look with care.
            final Throwable rootCause = error.getSourceException();

            // The walk goes from the outermost cause inward, so the first match wins even if a
            // deeper cause also matches.
            for (Throwable th = rootCause; th != null; th = th.getCause()) {
                // get the first match of one of the wanted exception types.
                if (th instanceof HttpDataSource.HttpDataSourceException
                    || th instanceof BehindLiveWindowException
                    || th instanceof DashManifestStaleException
                    || th instanceof PRMDecryptor.PRMRuntimeException) {
                    ret = th;
                    break;
                }
            }
        } else if (error.type == ExoPlaybackException.TYPE_RENDERER) {
            ret = error.getRendererException();
        } else if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
            ret = error.getUnexpectedException();
        }

        return ret;
    }

    /**
     * @param ex the exception to be checked.
     * @return true if the exception was about source, such as network failure.
     */
    public static boolean isSourceExcepton(ExoPlaybackException ex) {
        // it suffices to know what would be contributing errors, such as source, decoder/renderer,
        // and unexpected etc. So, we assume following mapping.
        /*
         * 0: TYPE_SOURCE:      could be network failure, parsing failure, and source specific BehindLiveWindowException 
         * 1. TYPE_RENDERER:    could be decoder related
         * 2. TYPE_UNEXPECTED:  could be player internal, or player API misused by application.
         */
        if (ex.type == ExoPlaybackException.TYPE_SOURCE) {
            // Only TYPE_SOURCE yields true. Renderer and unexpected errors return false.
            return true;
        }

        return false;
    }

}
