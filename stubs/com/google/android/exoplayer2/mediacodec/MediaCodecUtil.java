// Stand-in for ExoPlayer 2's MediaCodecUtil: asks the device (android.media.MediaCodecList) for its decoders.
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;

import com.google.android.exoplayer2.Format;

import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    private MediaCodecUtil() {}

    public static final class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    /** The decoders of the MIME type that can play secure (or clear) media, tunneling ones only when asked. */
    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> result = new ArrayList<>();
        try {
            // The device's codec list is read again on every call, whereas ExoPlayer caches the
            // result for each combination of MIME type, secure and tunneling.
            for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    CodecCapabilities caps = info.getCapabilitiesForType(type);
                    boolean secureCodec = caps.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback);
                    boolean secureOnly = caps.isFeatureRequired(CodecCapabilities.FEATURE_SecurePlayback);
                    boolean tunnelingCodec = caps.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback);
                    if ((secure ? secureCodec : !secureOnly) && (!tunneling || tunnelingCodec)) {
                        result.add(new MediaCodecInfo(info.getName(), type, secureCodec, caps));
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return result;
    }

    /** A copy of the list with the decoders that support the format first, each part in its former order. */
    public static List<MediaCodecInfo> getDecoderInfosSortedByFormatSupport(List<MediaCodecInfo> decoderInfos,
                                                                         Format format)
            throws DecoderQueryException {
        List<MediaCodecInfo> supported = new ArrayList<>();
        List<MediaCodecInfo> others = new ArrayList<>();
        for (MediaCodecInfo info : decoderInfos) {
            (info.isFormatSupported(format) ? supported : others).add(info);
        }
        supported.addAll(others);
        return supported;
    }
}
