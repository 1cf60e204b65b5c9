// Stand-in for ExoPlayer 2's Downloader: copies a stream into a cache.
package com.google.android.exoplayer2.offline;

import java.io.IOException;

public interface Downloader {
    interface ProgressListener {
        void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded);
    }

    /** Blocks until the stream is in the cache; cancel() from another thread ends it early. */
    void download(ProgressListener progressListener) throws IOException, InterruptedException;

    void cancel();
}
