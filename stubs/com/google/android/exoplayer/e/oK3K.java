// Stand-in for ExoPlayer 1's ExtractorSampleSource (scrambled to e.oK3K), written from its callers in this project,
// which pass no extractor, so the default one is used. It reads the file once through the data source: of an MP4 it
// reads the duration from the movie header; nothing is decoded and no track is exposed.
package com.google.android.exoplayer.e;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.i.UxZm;
import com.google.android.exoplayer.upstream.Allocator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class oK3K implements SampleSource {

    public interface EventListener {
        void onLoadError(int sourceId, IOException e);
    }

    private final Uri uri;
    private final UxZm dataSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;
    private boolean loaded;
    private long durationUs = UNKNOWN_TIME_US;

    public oK3K(Uri uri, UxZm dataSource, Allocator allocator, int requestedBufferSize, int minLoadableRetryCount,
            Handler eventHandler, EventListener eventListener, int eventSourceId, DTIs... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    /** Reads the whole file once; a read error is reported and the source stays unprepared. */
    @Override
    public synchronized boolean prepare(long positionUs) {
        if (!loaded) {
            try {
                try {
                    dataSource.open(uri, 0, -1);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new InputStream() {
                        @Override
                        public int read() throws IOException {
                            byte[] one = new byte[1];
                            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
                        }

                        @Override
                        public int read(byte[] buffer, int offset, int length) throws IOException {
                            return dataSource.read(buffer, offset, length);
                        }
                    }));
                    readBoxes(in);
                    while (in.read(new byte[16 * 1024]) != -1) {
                        // The rest is counted by the data source's bandwidth meter.
                    }
                } finally {
                    dataSource.close();
                }
                loaded = true;
            } catch (final IOException e) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                }
            }
        }
        return loaded;
    }

    /** Walks the MP4 boxes up to the movie header (moov/mvhd) and takes its duration; other files have none. */
    private void readBoxes(DataInputStream in) throws IOException {
        try {
            while (true) {
                long size = in.readInt() & 0xffffffffL;
                String type = new String(new byte[] {in.readByte(), in.readByte(), in.readByte(), in.readByte()},
                        StandardCharsets.ISO_8859_1);
                if (type.equals("moov")) {
                    continue;
                }
                if (type.equals("mvhd")) {
                    int version = in.readInt() >>> 24;
                    in.skipNBytes(version == 1 ? 16 : 8);
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    durationUs = timescale == 0 ? UNKNOWN_TIME_US : duration * 1000000 / timescale;
                    return;
                }
                if (size < 8) {
                    return;
                }
                in.skipNBytes(size - 8);
            }
        } catch (EOFException e) {
            // Not an MP4 with a movie header.
        }
    }

    @Override
    public int getTrackCount() {
        return 0;
    }

    @Override
    public y1OK getFormat(int track) {
        throw new IndexOutOfBoundsException("No tracks without an extractor");
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public void continueBuffering(long positionUs) {
    }

    @Override
    public long getBufferedPositionUs() {
        return END_OF_SOURCE_US;
    }

    @Override
    public void seekToUs(long positionUs) {
    }

    @Override
    public void release() {
    }
}
