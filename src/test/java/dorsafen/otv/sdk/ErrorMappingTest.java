/*
 * Checks how the SDK turns ExoPlayer playback errors and DRM session errors into the what/extra
 * pairs of MediaPlayer.OnErrorListener. The listener records each call as "what/extra" in one
 * list, so the order and values of all reported errors are checked with a single string
 * comparison. It also checks which playback exceptions PlaybackExceptionHelper counts as
 * recoverable.
 */
package dorsafen.otv.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.drm.ProvisionException;
import dorsafen.otv.sdk.utility.PlaybackExceptionHelper;

@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {
    private final List<String> errors = new ArrayList<>();
    private final MediaPlayer.OnErrorListener listener = (mp, what, extra) -> errors.add(what + "/" + extra);

    @Test
    public void playbackErrorsBecomeMediaPlayerCodes() {
        // An HTTP 500 response wrapped in an IOException, used as a source error here and as the
        // non-recoverable case below.
        IOException http = new IOException(new HttpDataSource.InvalidResponseCodeException(500, null, null, null));
        // Only the error listener is given; the first argument is null.
        PlaybackExceptionHelper.fireErrorEvents(null, listener,
                new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, http));
        PlaybackExceptionHelper.fireErrorEvents(null, listener, new ExoPlaybackException(
                ExoPlaybackException.TYPE_RENDERER, new MediaCodecRenderer.DecoderInitializationException("", null)));
        PlaybackExceptionHelper.fireErrorEvents(null, listener,
                new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new ParserException("")));
        // The HTTP failure maps to MEDIA_ERROR_UNKNOWN (1) with extra MEDIA_ERROR_IO (-1004), the
        // decoder failure to extra MEDIA_ERROR_UNSUPPORTED (-1010), and the parser failure to
        // extra 0.
        assertEquals("[1/-1004, 1/-1010, 1/0]", errors.toString());
        // Falling behind the live window counts as recoverable, while the HTTP 500 does not.
        assertTrue(PlaybackExceptionHelper.isRecoverableException(
                new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, new BehindLiveWindowException())));
        assertFalse(PlaybackExceptionHelper.isRecoverableException(
                new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, http)));
    }

    @Test
    public void drmErrorsBecomeDrmCodes() {
        // The listener is built with null and given only the error listener, which receives one
        // call for each DRM error below.
        OTVDrmSessionEventListener drmListener = new OTVDrmSessionEventListener(null);
        drmListener.setOnErrorListener(listener);
        drmListener.onDrmSessionManagerError(0, null, new KeysExpiredException());
        drmListener.onDrmSessionManagerError(0, null, new DrmSession.DrmSessionException(new IllegalStateException()));
        drmListener.onDrmSessionManagerError(0, null,
                new DefaultDrmSessionManager.MissingSchemeDataException(C.WIDEVINE_UUID));
        // A provisioning failure inside a callback exception gets its own code, apart from a
        // callback exception with no cause.
        drmListener.onDrmSessionManagerError(0, null,
                new MediaDrmCallbackException(null, null, null, 0, new ProvisionException("")));
        drmListener.onDrmSessionManagerError(0, null, new MediaDrmCallbackException(null, null, null, 0, null));
        // DRM errors put their code in what and 0 in extra, one entry per call, in call order.
        assertEquals("[-1358/0, -1359/0, -1360/0, -3200/0, -1361/0]", errors.toString());
    }
}
