// Stand-in for ExoPlayer 2's Util: the helpers the SDK calls.
package com.google.android.exoplayer2.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Util {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Util() {}

    public static String fromUtf8Bytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Splits like String.split, but keeps trailing empty parts. */
    public static String[] split(String value, String regex) {
        return value.split(regex, -1);
    }

    /** Splits a codecs attribute ("avc1.4d401f, mp4a.40.2") into its codecs; none for an empty one. */
    public static String[] splitCodecs(String codecs) {
        return codecs == null || codecs.trim().isEmpty() ? new String[0] : codecs.trim().split("(\\s*,\\s*)");
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
