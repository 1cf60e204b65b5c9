// Stand-in for ExoPlayer 2's Cache: stored media, keyed by the URL it came from.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.IOException;

public interface Cache {
    /** The complete data stored under the key, or null when there is none. */
    File getCachedFile(String key);

    /** A new file to write the key's data into; it counts only once committed. */
    File startFile(String key) throws IOException;

    /** Stores the written file as the key's data. */
    void commitFile(String key, File file) throws IOException;

    void release();
}
