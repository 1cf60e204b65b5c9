// Stand-in for ExoPlayer 2's MappingTrackSelector: maps a source's track groups to the renderers that can play
// them, then selects within that mapping.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class MappingTrackSelector extends TrackSelector {

    /** Which groups each renderer got, and how well it supports each track (a C.FORMAT_* value). */
    public static final class MappedTrackInfo {
        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] rendererTrackGroups;
        private final int[][][] rendererFormatSupports;

        public MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] rendererTrackGroups,
                               int[][][] rendererFormatSupports) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.rendererTrackGroups = rendererTrackGroups;
            this.rendererFormatSupports = rendererFormatSupports;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return rendererTrackGroups[rendererIndex];
        }

        public int getTrackSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return rendererFormatSupports[rendererIndex][groupIndex][trackIndex];
        }
    }

    private volatile MappedTrackInfo currentMappedTrackInfo;
    private TrackGroupArray mappedTrackGroups;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /**
     * Each group goes to the first renderer of its track type (of its formats' MIME type), which handles all its
     * tracks; groups no renderer plays stay unmapped. The same source groups keep the same mapping, so selection
     * overrides made on it still apply.
     */
    @Override
    public final synchronized TrackSelectionArray selectTracks(int[] rendererTrackTypes, TrackGroupArray trackGroups) {
        if (trackGroups != mappedTrackGroups) {
            List<List<TrackGroup>> rendererGroups = new ArrayList<>();
            for (int ignored : rendererTrackTypes) {
                rendererGroups.add(new ArrayList<>());
            }
            for (int g = 0; g < trackGroups.length; g++) {
                int type = MimeTypes.getTrackType(trackGroups.get(g).getFormat(0).sampleMimeType);
                for (int r = 0; r < rendererTrackTypes.length; r++) {
                    if (rendererTrackTypes[r] == type) {
                        rendererGroups.get(r).add(trackGroups.get(g));
                        break;
                    }
                }
            }
            TrackGroupArray[] groups = new TrackGroupArray[rendererTrackTypes.length];
            int[][][] supports = new int[rendererTrackTypes.length][][];
            for (int r = 0; r < groups.length; r++) {
                groups[r] = new TrackGroupArray(rendererGroups.get(r).toArray(new TrackGroup[0]));
                supports[r] = new int[groups[r].length][];
                for (int g = 0; g < groups[r].length; g++) {
                    supports[r][g] = new int[groups[r].get(g).length];
                    Arrays.fill(supports[r][g], C.FORMAT_HANDLED);
                }
            }
            currentMappedTrackInfo = new MappedTrackInfo(rendererTrackTypes, groups, supports);
            mappedTrackGroups = trackGroups;
        }
        return selectTracks(currentMappedTrackInfo);
    }

    protected abstract TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo);
}
