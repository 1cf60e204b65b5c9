// Stand-in for ExoPlayer 2's RenderersFactory. Nothing is decoded here, so a factory only names the track types of
// its renderers, in renderer index order.
package com.google.android.exoplayer2;

public interface RenderersFactory {
    int[] getRendererTrackTypes();
}
