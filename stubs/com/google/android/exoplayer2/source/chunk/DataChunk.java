// Stand-in for ExoPlayer 2's DataChunk: a chunk loaded whole from a data source and handed to consume().
package com.google.android.exoplayer2.source.chunk;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * Nothing here loads or calls consume(); ExoPlayer's DataChunk load() reads its spec into the
 * buffer, then consumes it.
 */
public abstract class DataChunk {
    public final DataSpec dataSpec;
    public final int type;
    public final Format trackFormat;
    public final int trackSelectionReason;
    public final Object trackSelectionData;
    protected final DataSource dataSource;
    private final byte[] data;

    public DataChunk(DataSource dataSource, DataSpec dataSpec, int type, Format trackFormat,
                     int trackSelectionReason, Object trackSelectionData, byte[] data) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        this.type = type;
        this.trackFormat = trackFormat;
        this.trackSelectionReason = trackSelectionReason;
        this.trackSelectionData = trackSelectionData;
        this.data = data;
    }

    protected abstract void consume(byte[] data, int limit) throws IOException;
}
