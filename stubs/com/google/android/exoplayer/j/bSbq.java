// Stand-in for ExoPlayer 1's ManifestFetcher (scrambled to j.bSbq), written from its callers in this project: it loads
// a manifest through a data source on a thread of its own and hands the parsed manifest to a callback on the looper
// given.
package com.google.android.exoplayer.j;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.i.XdJ4;

import java.io.IOException;
import java.io.InputStream;

public class bSbq<T> {

    /** Turns the loaded bytes into a manifest. */
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    /** Receives the result of a single load. */
    public interface FHMb<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final XdJ4 dataSource;
    private final Parser<T> parser;

    private volatile T manifest;
    private volatile long manifestLoadTimestamp;

    public bSbq(String manifestUri, XdJ4 dataSource, Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    /** Loads the manifest once and reports to callback on callbackLooper. */
    public void e8UM(Looper callbackLooper, final FHMb<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(() -> {
            try {
                final T loaded = load();
                handler.post(() -> callback.onSingleManifest(loaded));
            } catch (final IOException e) {
                handler.post(() -> callback.onSingleManifestError(e));
            } catch (final RuntimeException e) {
                handler.post(() -> callback.onSingleManifestError(new IOException(e)));
            }
        }, "ManifestFetcher").start();
    }

    /** The last manifest loaded, or null. */
    public T getManifest() {
        return manifest;
    }

    /** The elapsed realtime, in milliseconds, at which the last manifest finished loading. */
    public long e8UM_3() {
        return manifestLoadTimestamp;
    }

    private T load() throws IOException {
        try {
            dataSource.open(Uri.parse(manifestUri), 0, -1);
            T parsed = parser.parse(dataSource.getUri(), new InputStream() {
                private final byte[] one = new byte[1];

                @Override
                public int read() throws IOException {
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    return dataSource.read(buffer, offset, length);
                }
            });
            manifest = parsed;
            manifestLoadTimestamp = SystemClock.elapsedRealtime();
            return parsed;
        } finally {
            dataSource.close();
        }
    }
}
