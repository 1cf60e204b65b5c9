// Stand-in for ExoPlayer 2's MimeTypes: the MIME type names the SDK compares, a codec's MIME type, a MIME type's
// track type.
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.C;

public final class MimeTypes {
    public static final String VIDEO_UNKNOWN = "video/x-unknown";
    public static final String AUDIO_UNKNOWN = "audio/x-unknown";
    public static final String TEXT_VTT = "text/vtt";
    public static final String APPLICATION_CEA608 = "application/cea-608";
    public static final String APPLICATION_CEA708 = "application/cea-708";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String APPLICATION_ID3 = "application/id3";
    public static final String APPLICATION_TTML = "application/ttml+xml";
    public static final String APPLICATION_MPD = "application/dash+xml";

    private MimeTypes() {}

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    /** The C.TRACK_TYPE_* of a sample MIME type; C.TRACK_TYPE_UNKNOWN for what no renderer plays. */
    public static int getTrackType(String mimeType) {
        if (isVideo(mimeType)) {
            return C.TRACK_TYPE_VIDEO;
        } else if (isAudio(mimeType)) {
            return C.TRACK_TYPE_AUDIO;
        } else if (mimeType != null && (mimeType.startsWith("text/") || mimeType.equals(APPLICATION_CEA608)
                || mimeType.equals(APPLICATION_CEA708) || mimeType.equals(APPLICATION_SUBRIP)
                || mimeType.equals(APPLICATION_TTML))) {
            return C.TRACK_TYPE_TEXT;
        }
        // application/id3 ends here as TRACK_TYPE_UNKNOWN, where ExoPlayer's MimeTypes returns
        // C.TRACK_TYPE_METADATA.
        return C.TRACK_TYPE_UNKNOWN;
    }

    /** The sample MIME type of an RFC 6381 codec string ("avc1.4d401f" gives "video/avc"), or null if unknown. */
    public static String getMediaMimeType(String codec) {
        if (codec == null) {
            return null;
        }
        codec = codec.trim().toLowerCase();
        if (codec.startsWith("avc1") || codec.startsWith("avc3")) {
            return "video/avc";
        } else if (codec.startsWith("hev1") || codec.startsWith("hvc1")) {
            return "video/hevc";
        } else if (codec.startsWith("vp9") || codec.startsWith("vp09")) {
            return "video/x-vnd.on2.vp9";
        } else if (codec.startsWith("av01")) {
            return "video/av01";
        } else if (codec.startsWith("mp4a")) {
            // Every mp4a codec maps to AAC here, whereas ExoPlayer's MimeTypes reads the object
            // type after "mp4a." and can give other audio types.
            return "audio/mp4a-latm";
        } else if (codec.startsWith("ac-3") || codec.startsWith("dac3")) {
            return "audio/ac3";
        } else if (codec.startsWith("ec-3") || codec.startsWith("dec3")) {
            return "audio/eac3";
        } else if (codec.startsWith("opus")) {
            return "audio/opus";
        } else if (codec.startsWith("wvtt")) {
            return TEXT_VTT;
        } else if (codec.startsWith("stpp")) {
            return APPLICATION_TTML;
        }
        return null;
    }
}
