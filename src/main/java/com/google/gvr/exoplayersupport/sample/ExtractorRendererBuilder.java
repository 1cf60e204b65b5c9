/*
 * Builds renderers for a single local file, or a jar: URL for a file inside an OBB, using one
 * extractor sample source. That source feeds the video, audio and text renderers. Everything
 * happens synchronously inside init, which hands the array to the player before returning.
 */
package com.google.gvr.exoplayersupport.sample;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.a.e8UM;
import com.google.android.exoplayer.e.DTIs;
import com.google.android.exoplayer.e.oK3K;
import com.google.android.exoplayer.h.WACy;
import com.google.android.exoplayer.h.pC0P;
import com.google.android.exoplayer.i.BG19;
import com.google.android.exoplayer.i.UxZm;
import com.google.android.exoplayer.i.bSbq;
import com.google.android.exoplayer.i.c4pN;
import com.google.gvr.exoplayersupport.AsyncRendererBuilder;
import com.google.gvr.exoplayersupport.VideoPlayer;

import java.io.File;

public class ExtractorRendererBuilder implements AsyncRendererBuilder {

  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  /**
   * Total sample buffer is 64 KiB * 256 = 16,777,216 bytes.
   */
  private static final int BUFFER_SEGMENT_COUNT = 256;

  private final Context context;
  private final String userAgent;
  private final String videoUrl;

  public ExtractorRendererBuilder(Context context, String userAgent, String videoUrl) {
    this.context = context;
    this.userAgent = userAgent;
    this.videoUrl = videoUrl;
  }

  @Override
  public void init(VideoPlayer player, int targetResolution) {
    // The player must be a VideoExoPlayer; any other VideoPlayer makes this cast throw.
    VideoExoPlayer playerT = (VideoExoPlayer) player;
    bSbq allocator =
        new bSbq(BUFFER_SEGMENT_SIZE, 0);

    // Build the video and audio renderers.
    Handler mainHandler = playerT.getMainHandler();

    // videoUrl is a local file path, or a jar: URL of a file inside an OBB.
    Uri contentUri = videoUrl.startsWith("jar") ? Uri.parse(videoUrl) : Uri.fromFile(new File(videoUrl));
    BG19 bandwidthMeter = new BG19(mainHandler, null);
    UxZm dataSource;
    // Only jar-scheme URIs use the OBB data source; plain file paths go through the default
    // HTTP-capable source.
    if (contentUri.getScheme().startsWith("jar")) {
      // For loading files from OBBs
      dataSource = new ObbDataSource(bandwidthMeter);
    } else {
      dataSource =
          new c4pN(context, bandwidthMeter, userAgent, false);
    }

    // An empty extractor array is passed straight to the sample source.
    DTIs[] extractors = new DTIs[0];
    SampleSource sampleSource = new oK3K(contentUri, dataSource, allocator,
        BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT, -1, mainHandler, playerT, 0, extractors);

    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
        sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
        5000, mainHandler, playerT, 50);

    MediaCodecAudioTrackRenderer audioRenderer =
        new MediaCodecAudioTrackRenderer(sampleSource,
            MediaCodecSelector.DEFAULT, null, true, mainHandler, playerT,
            e8UM.e8UM(context), AudioManager.STREAM_MUSIC);

    // Build the text renderer.
    pC0P[] captionParsers = new pC0P[0];
    // The text renderer wraps the same sample source as audio and video.
    WACy textRenderer = new WACy(new SampleSource[]{sampleSource}, playerT,
        mainHandler.getLooper(), captionParsers);

    // Invoke the callback.
    TrackRenderer[] renderers = new TrackRenderer[4];
    // Slot 3 is left null.
    renderers[0] = videoRenderer;
    renderers[1] = audioRenderer;
    renderers[2] = textRenderer;
    playerT.onRenderers(renderers);
  }

  /**
   * Nothing is pending to stop, because init finishes all its work before returning.
   */
  @Override
  public void cancel() {
    // Do nothing.
  }

}
