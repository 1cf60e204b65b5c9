// Stand-in for ExoPlayer 2's DefaultTrackSelector: selects by its parameters (size, frame rate and bitrate caps,
// disabled renderers, per-renderer overrides); a change of parameters makes the player select again.
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector extends MappingTrackSelector {

    /** Forces a renderer to the given tracks of one group. */
    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            // The tracks keep the order given; ExoPlayer's SelectionOverride sorts its copy of
            // them.
            this.tracks = tracks.clone();
        }
    }

    /** The selection constraints; a builder hands out copies, so a Parameters never changes once built. */
    public static final class Parameters implements Cloneable {
        /**
         * These fields can be assigned directly and are not final, unlike ExoPlayer's Parameters.
         * Only a Parameters built through ParametersBuilder is a separate copy.
         */
        public int maxVideoWidth = Integer.MAX_VALUE;
        public int maxVideoHeight = Integer.MAX_VALUE;
        public int minVideoWidth;
        public int minVideoHeight;
        public int maxVideoFrameRate = Integer.MAX_VALUE;
        public int minVideoFrameRate;
        public int maxVideoBitrate = Integer.MAX_VALUE;
        public int minVideoBitrate;
        public int maxAudioChannelCount = Integer.MAX_VALUE;
        public int maxAudioBitrate = Integer.MAX_VALUE;
        public boolean exceedAudioConstraintsIfNecessary = true;
        public boolean allowAudioMixedMimeTypeAdaptiveness;
        public boolean allowAudioMixedSampleRateAdaptiveness;
        public boolean allowAudioMixedChannelCountAdaptiveness;
        /** Renderer index to (its track groups to the override for them). */
        public Map<Integer, Map<TrackGroupArray, SelectionOverride>> selectionOverrides = new HashMap<>();
        public Set<Integer> disabledRenderers = new HashSet<>();

        private Parameters copy() {
            try {
                Parameters p = (Parameters) clone();
                p.selectionOverrides = new HashMap<>();
                for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> e : selectionOverrides.entrySet()) {
                    p.selectionOverrides.put(e.getKey(), new HashMap<>(e.getValue()));
                }
                p.disabledRenderers = new HashSet<>(disabledRenderers);
                return p;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class ParametersBuilder {
        private final Parameters p;

        public ParametersBuilder() {
            p = new Parameters();
        }

        private ParametersBuilder(Parameters from) {
            p = from.copy();
        }

        public ParametersBuilder setMaxVideoSize(int maxVideoWidth, int maxVideoHeight) {
            p.maxVideoWidth = maxVideoWidth;
            p.maxVideoHeight = maxVideoHeight;
            return this;
        }

        public ParametersBuilder clearVideoSizeConstraints() {
            return setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        public ParametersBuilder setMinVideoSize(int minVideoWidth, int minVideoHeight) {
            p.minVideoWidth = minVideoWidth;
            p.minVideoHeight = minVideoHeight;
            return this;
        }

        public ParametersBuilder setMaxVideoFrameRate(int maxVideoFrameRate) {
            p.maxVideoFrameRate = maxVideoFrameRate;
            return this;
        }

        public ParametersBuilder setMinVideoFrameRate(int minVideoFrameRate) {
            p.minVideoFrameRate = minVideoFrameRate;
            return this;
        }

        public ParametersBuilder setMaxVideoBitrate(int maxVideoBitrate) {
            p.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public ParametersBuilder setMinVideoBitrate(int minVideoBitrate) {
            p.minVideoBitrate = minVideoBitrate;
            return this;
        }

        public ParametersBuilder setMaxAudioChannelCount(int maxAudioChannelCount) {
            p.maxAudioChannelCount = maxAudioChannelCount;
            return this;
        }

        public ParametersBuilder setMaxAudioBitrate(int maxAudioBitrate) {
            p.maxAudioBitrate = maxAudioBitrate;
            return this;
        }

        public ParametersBuilder setExceedAudioConstraintsIfNecessary(boolean exceed) {
            p.exceedAudioConstraintsIfNecessary = exceed;
            return this;
        }

        public ParametersBuilder setAllowAudioMixedMimeTypeAdaptiveness(boolean allow) {
            p.allowAudioMixedMimeTypeAdaptiveness = allow;
            return this;
        }

        public ParametersBuilder setAllowAudioMixedSampleRateAdaptiveness(boolean allow) {
            p.allowAudioMixedSampleRateAdaptiveness = allow;
            return this;
        }

        public ParametersBuilder setAllowAudioMixedChannelCountAdaptiveness(boolean allow) {
            p.allowAudioMixedChannelCountAdaptiveness = allow;
            return this;
        }

        public ParametersBuilder setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                p.disabledRenderers.add(rendererIndex);
            } else {
                p.disabledRenderers.remove(rendererIndex);
            }
            return this;
        }

        /** The override applies while the renderer is offered exactly these groups. */
        public ParametersBuilder setSelectionOverride(int rendererIndex, TrackGroupArray groups,
                                                      SelectionOverride override) {
            p.selectionOverrides.computeIfAbsent(rendererIndex, k -> new HashMap<>()).put(groups, override);
            return this;
        }

        public ParametersBuilder clearSelectionOverrides(int rendererIndex) {
            p.selectionOverrides.remove(rendererIndex);
            return this;
        }

        public Parameters build() {
            return p.copy();
        }
    }

    private final ExoTrackSelection.Factory trackSelectionFactory;
    private volatile Parameters parameters = new Parameters();

    /**
     * The context is ignored here. ExoPlayer uses it for default parameters such as the viewport
     * size.
     */
    public DefaultTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory) {
        // The factory is stored but never used; selections are built directly as
        // AdaptiveTrackSelection. ExoPlayer creates them through this factory.
        this.trackSelectionFactory = trackSelectionFactory;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters);
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        parameters = parametersBuilder.build();
        // This stub invalidates even when the new parameters equal the old ones. ExoPlayer
        // invalidates only when they differ.
        invalidate();
    }

    /**
     * Per renderer: nothing when it is disabled; else its override when it has one for these groups; else, for
     * video, the tracks of the first group within the size, frame rate and bitrate caps (the lowest-bitrate one
     * when none is); for audio, the tracks within the bitrate cap of the first group flagged default, else of the
     * first group; for text, the first group flagged default or forced, else nothing.
     */
    @Override
    protected TrackSelectionArray selectTracks(MappedTrackInfo mappedTrackInfo) {
        Parameters p = parameters;
        TrackSelection[] selections = new TrackSelection[mappedTrackInfo.getRendererCount()];
        for (int r = 0; r < selections.length; r++) {
            TrackGroupArray groups = mappedTrackInfo.getTrackGroups(r);
            SelectionOverride override = p.selectionOverrides.getOrDefault(r, Collections.emptyMap()).get(groups);
            int type = mappedTrackInfo.getRendererType(r);
            if (p.disabledRenderers.contains(r) || groups.isEmpty()) {
                continue;
            } else if (override != null) {
                selections[r] = new AdaptiveTrackSelection(groups.get(override.groupIndex), override.tracks);
            } else if (type == C.TRACK_TYPE_VIDEO) {
                // Only the first video group is considered here, while ExoPlayer compares all of a
                // renderer's video groups.
                selections[r] = withinCaps(groups.get(0), p.maxVideoBitrate, p.minVideoBitrate, p);
            } else {
                TrackGroup chosen = type == C.TRACK_TYPE_AUDIO ? groups.get(0) : null;
                int wanted = type == C.TRACK_TYPE_AUDIO ? C.SELECTION_FLAG_DEFAULT
                        : C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED;
                for (int g = 0; g < groups.length; g++) {
                    if ((groups.get(g).getFormat(0).selectionFlags & wanted) != 0) {
                        chosen = groups.get(g);
                        break;
                    }
                }
                // For audio, only the bitrate cap is applied. maxAudioChannelCount,
                // exceedAudioConstraintsIfNecessary and the mixed-adaptiveness flags are ignored
                // here, though ExoPlayer applies them.
                selections[r] = chosen == null ? null : withinCaps(chosen, p.maxAudioBitrate, 0, null);
            }
        }
        return new TrackSelectionArray(selections);
    }

    /** The tracks within the caps (sizes and frame rates only for video), or the lowest-bitrate one. */
    private static TrackSelection withinCaps(TrackGroup group, int maxBitrate, int minBitrate, Parameters video) {
        List<Integer> tracks = new ArrayList<>();
        int lowest = 0;
        for (int t = 0; t < group.length; t++) {
            Format f = group.getFormat(t);
            if (f.bitrate < group.getFormat(lowest).bitrate) {
                lowest = t;
            }
            if (within(f.bitrate, minBitrate, maxBitrate) && (video == null
                    || within(f.width, video.minVideoWidth, video.maxVideoWidth)
                    && within(f.height, video.minVideoHeight, video.maxVideoHeight)
                    && within(f.frameRate, video.minVideoFrameRate, video.maxVideoFrameRate))) {
                tracks.add(t);
            }
        }
        return new AdaptiveTrackSelection(group, tracks.isEmpty() ? new int[] {lowest}
                : tracks.stream().mapToInt(Integer::intValue).toArray());
    }

    /** An unknown value (Format.NO_VALUE) is within any bounds. */
    private static boolean within(float value, int min, int max) {
        return value == Format.NO_VALUE || (value >= min && value <= max);
    }
}
