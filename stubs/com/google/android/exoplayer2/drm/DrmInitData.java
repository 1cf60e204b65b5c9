// Stand-in for ExoPlayer 2's DrmInitData: the protection data of a format, one SchemeData per DRM scheme.
package com.google.android.exoplayer2.drm;

import com.google.android.exoplayer2.C;

import java.util.List;
import java.util.UUID;

public final class DrmInitData {

    public static final class SchemeData {
        /** C.UUID_NIL when the data applies to any scheme. */
        public final UUID uuid;
        public final String mimeType;
        /** The PSSH box, or null when only the scheme is known. */
        public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.mimeType = mimeType;
            this.data = data;
        }

        public boolean matches(UUID schemeUuid) {
            return C.UUID_NIL.equals(uuid) || uuid.equals(schemeUuid);
        }
    }

    public final int schemeDataCount;
    private final List<SchemeData> schemeDatas;

    public DrmInitData(List<SchemeData> schemeDatas) {
        this.schemeDatas = schemeDatas;
        this.schemeDataCount = schemeDatas.size();
    }

    public SchemeData get(int index) {
        return schemeDatas.get(index);
    }
}
