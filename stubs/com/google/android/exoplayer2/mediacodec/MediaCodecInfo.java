// Stand-in for ExoPlayer 2's MediaCodecInfo: one of the device's decoders for one MIME type.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;

import com.google.android.exoplayer2.Format;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean secure;
    private final CodecCapabilities capabilities;

    MediaCodecInfo(String name, String mimeType, boolean secure, CodecCapabilities capabilities) {
        this.name = name;
        this.mimeType = mimeType;
        this.secure = secure;
        this.capabilities = capabilities;
    }

    /** True when the format is of this decoder's MIME type and, for video, of a size it decodes. */
    public boolean isFormatSupported(Format format) throws MediaCodecUtil.DecoderQueryException {
        if (format.sampleMimeType != null && !mimeType.equalsIgnoreCase(format.sampleMimeType)) {
            return false;
        }
        VideoCapabilities video = capabilities == null ? null : capabilities.getVideoCapabilities();
        return video == null || format.width <= 0 || format.height <= 0
                || video.isSizeSupported(format.width, format.height);
    }
}
