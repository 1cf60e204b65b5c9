// Stand-in for ExoPlayer 2's Format: what is known of one track (the parsers fill it from manifests).
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

/**
 * Keeps fewer track fields than ExoPlayer's Format (no averageBitrate, peakBitrate or audio
 * fields) and, unlike it, does not override equals or hashCode, so two formats built from the same
 * values are different HashMap keys.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    public final String codecs;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final float pixelWidthHeightRatio;
    public final DrmInitData drmInitData;

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private int selectionFlags;
        private int roleFlags;
        private int bitrate = NO_VALUE;
        private String codecs;
        private String sampleMimeType;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private float frameRate = NO_VALUE;
        private float pixelWidthHeightRatio = 1f;
        private DrmInitData drmInitData;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSelectionFlags(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        public Builder setRoleFlags(int roleFlags) {
            this.roleFlags = roleFlags;
            return this;
        }

        public Builder setPeakBitrate(int peakBitrate) {
            this.bitrate = peakBitrate;
            return this;
        }

        public Builder setCodecs(String codecs) {
            this.codecs = codecs;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFrameRate(float frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder setPixelWidthHeightRatio(float pixelWidthHeightRatio) {
            this.pixelWidthHeightRatio = pixelWidthHeightRatio;
            return this;
        }

        public Builder setDrmInitData(DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }

    private Format(Builder b) {
        id = b.id;
        label = b.label;
        language = b.language;
        selectionFlags = b.selectionFlags;
        roleFlags = b.roleFlags;
        bitrate = b.bitrate;
        codecs = b.codecs;
        sampleMimeType = b.sampleMimeType;
        width = b.width;
        height = b.height;
        frameRate = b.frameRate;
        pixelWidthHeightRatio = b.pixelWidthHeightRatio;
        drmInitData = b.drmInitData;
    }

    public static String toLogString(Format format) {
        if (format == null) {
            return "null";
        }
        // ExoPlayer leaves unset fields out of this string; here every field is written, with
        // unset ones shown as -1 or null.
        return "id=" + format.id + ", mimeType=" + format.sampleMimeType + ", codecs=" + format.codecs
                + ", bitrate=" + format.bitrate + ", res=" + format.width + "x" + format.height
                + ", fps=" + format.frameRate + ", language=" + format.language + ", label=" + format.label;
    }

    @Override
    public String toString() {
        return "Format(" + toLogString(this) + ")";
    }
}
