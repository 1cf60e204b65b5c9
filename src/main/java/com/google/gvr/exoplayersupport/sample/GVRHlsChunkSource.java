/*
 * Extends the Dt5m chunk source to change how the default HLS variant is picked. When the
 * bandwidth meter has no estimate yet and a positive target resolution is set, it picks by
 * resolution instead. In every other case it defers to the superclass.
 */
package com.google.gvr.exoplayersupport.sample;

import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.f.B58o;
import com.google.android.exoplayer.f.Dt5m;
import com.google.android.exoplayer.f.EBZZ;
import com.google.android.exoplayer.f.oK3K;
import com.google.android.exoplayer.f.omdw;

public class GVRHlsChunkSource extends Dt5m {

  /**
   * Only a value above 0 enables the resolution-based choice.
   */
  private int targetResolution;

  public GVRHlsChunkSource(boolean isMaster, com.google.android.exoplayer.i.UxZm dataSource,
      oK3K playlistTracker, omdw trackSelector,
      com.google.android.exoplayer.i.pC0P bandwidthMeter,
      EBZZ adaptiveFormatEvaluator,
      int targetResolution) {
    super(isMaster, dataSource, playlistTracker, trackSelector, bandwidthMeter, adaptiveFormatEvaluator);

    this.targetResolution = targetResolution;
  }

  @Override
  protected int computeDefaultVariantIndex(
      com.google.android.exoplayer.f.DTIs masterPlaylist, B58o[] enabledVariants, com.google.android.exoplayer.i.pC0P bandwidthMeter) {
    // Without a bandwidth estimate and with a target resolution, select the highest bitrate
    // within that resolution, or else the lowest available bitrate.
    if(bandwidthMeter.getBitrateEstimate() == -1) {
      int idx = -1;
      int chosenHeight = -1;
      if (this.targetResolution > 0) {
        int currentRate = Integer.MAX_VALUE;
        int chosenHeightRate = 0;
        for(int i = 0; i < enabledVariants.length; i++) {

          B58o variant = enabledVariants[i];
          y1OK format = variant.e8UM_3;

          // With target 720 and variants (480, 1M), (720, 2.5M), (1080, 5M), index 1 wins. If
          // every variant exceeds the target, the lowest-bitrate index tracked below is used
          // instead.
          if( format.Dt5m <= this.targetResolution && format.e8UM_4 > chosenHeightRate) {
            chosenHeight = i;
            chosenHeightRate = format.e8UM_4;
          }

          if(format.e8UM_4 < currentRate) {
            currentRate = format.e8UM_4;
            idx = i;
          }
        }
      }

      if(chosenHeight >= 0) {
        return chosenHeight;
      }
      if(idx >= 0) {
        return idx;
      }
    }
    // Reached when an estimate exists, when the target is 0 or less, or when no variants are
    // enabled.
    return super.computeDefaultVariantIndex(masterPlaylist, enabledVariants, bandwidthMeter);
  }

}
