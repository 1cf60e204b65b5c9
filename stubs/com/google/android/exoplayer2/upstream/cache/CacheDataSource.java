// Stand-in for ExoPlayer 2's CacheDataSource: reads from a cache, and on a miss from upstream, writing what it reads
// into the cache (a resource counts as cached once read to its end).
package com.google.android.exoplayer2.upstream.cache;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CacheDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        private Cache cache;
        private DataSource.Factory upstreamDataSourceFactory;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setUpstreamDataSourceFactory(DataSource.Factory upstreamDataSourceFactory) {
            this.upstreamDataSourceFactory = upstreamDataSourceFactory;
            return this;
        }

        /** Without an upstream factory, what the cache lacks cannot be read. */
        @Override
        public DataSource createDataSource() {
            return new CacheDataSource(cache,
                    upstreamDataSourceFactory == null ? null : upstreamDataSourceFactory.createDataSource());
        }
    }

    private final Cache cache;
    private final DataSource upstream;
    private DataSpec dataSpec;
    private InputStream cached;
    private boolean upstreamOpen;
    private File sinkFile;
    private OutputStream sink;

    private CacheDataSource(Cache cache, DataSource upstream) {
        this.cache = cache;
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        if (upstream != null) {
            upstream.addTransferListener(transferListener);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        // The key is always the URI, ignoring any dataSpec.key, and dataSpec.position and
        // dataSpec.length are never read, so a hit returns the whole file from its start;
        // ExoPlayer's default key factory prefers dataSpec.key, and its CacheDataSource serves
        // just the requested range.
        String key = dataSpec.uri.toString();
        File file = cache.getCachedFile(key);
        if (file != null) {
            cached = new FileInputStream(file);
            return file.length();
        } else if (upstream == null) {
            throw new IOException("Not in the cache: " + key);
        }
        long length = upstream.open(dataSpec);
        upstreamOpen = true;
        try {
            sinkFile = cache.startFile(key);
            sink = new FileOutputStream(sinkFile);
        } catch (IOException e) {
            throw new CacheDataSink.CacheDataSinkException(e);
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (cached != null) {
            int read = cached.read(buffer, offset, readLength);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        }
        int read = upstream.read(buffer, offset, readLength);
        try {
            if (read == C.RESULT_END_OF_INPUT && sinkFile != null) {
                sink.close();
                cache.commitFile(dataSpec.uri.toString(), sinkFile);
                sinkFile = null;
            } else if (read > 0) {
                sink.write(buffer, offset, read);
            }
        } catch (IOException e) {
            throw new CacheDataSink.CacheDataSinkException(e);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return cached != null ? dataSpec.uri : upstreamOpen ? upstream.getUri() : null;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstreamOpen ? upstream.getResponseHeaders() : Collections.emptyMap();
    }

    /** What was read from upstream but not to its end is not kept. */
    @Override
    public void close() throws IOException {
        // ExoPlayer's CacheDataSource, by contrast, keeps the parts already written to the cache.
        if (cached != null) {
            cached.close();
            cached = null;
        }
        if (sinkFile != null) {
            if (sink != null) {
                sink.close();
            }
            sinkFile.delete();
            sinkFile = null;
        }
        if (upstreamOpen) {
            upstreamOpen = false;
            upstream.close();
        }
    }
}
