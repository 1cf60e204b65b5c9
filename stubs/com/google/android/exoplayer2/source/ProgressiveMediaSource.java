// Stand-in for ExoPlayer 2's ProgressiveMediaSource: a single media file (MP4), probed over HTTP: its moov box gives
// the duration (mvhd) and one track group per track (tkhd size, mdhd language, hdlr type, stsd codec).
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProgressiveMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy);
        }
    }

    private static final List<String> CONTAINER_BOXES = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");
    private long durationUs = C.TIME_UNSET;
    private boolean movieRead;
    private final List<TrackGroup> groups = new ArrayList<>();
    /** The track being read, and its handler type ("vide", "soun"...). */
    private Format.Builder track;
    private String handler;

    private ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                                   DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
    }

    @Override
    public Timeline load() throws IOException {
        groups.clear();
        movieRead = false;
        // Only MP4 boxes are parsed here, so a file in any other container ends in the
        // ParserException below; ExoPlayer's ProgressiveMediaSource chooses among many extractors
        // (MP4, Matroska, MP3, ADTS and more) through its extractors factory.
        loadManifest(mediaItem.uri, (uri, in) -> {
            DataInputStream data = new DataInputStream(in);
            while (!movieRead && readBox(data) > 0) {
                // Top-level boxes until the movie box has been read.
            }
            return null;
        });
        if (durationUs == C.TIME_UNSET) {
            throw new ParserException("No MP4 movie header in " + mediaItem.uri);
        }
        return new Timeline(durationUs, false, null, new TrackGroupArray(groups.toArray(new TrackGroup[0])));
    }

    /** The whole file is one chunk, of its first track (the others come with it). */
    @Override
    public List<Chunk> getChunks(Format format) {
        return !groups.isEmpty() && groups.get(0).getFormat(0) == format
                ? Collections.singletonList(new Chunk(mediaItem.uri, 0, durationUs)) : Collections.emptyList();
    }

    /** Reads one box, with the children of a container box; returns its size, 0 at the end of the data. */
    private long readBox(DataInputStream in) throws IOException {
        int size32;
        try {
            size32 = in.readInt();
        } catch (EOFException e) {
            return 0;
        }
        byte[] type = new byte[4];
        in.readFully(type);
        String name = new String(type, StandardCharsets.US_ASCII);
        long size = size32 == 1 ? in.readLong() : size32;
        long body = size - (size32 == 1 ? 16 : 8);
        if (CONTAINER_BOXES.contains(name)) {
            if (name.equals("trak")) {
                track = new Format.Builder().setId(Integer.toString(groups.size()));
                handler = null;
            }
            for (long read = 0; read < body; ) {
                read += readBox(in);
            }
            if (name.equals("trak") && handler != null) {
                groups.add(new TrackGroup(track.build()));
            }
            movieRead |= name.equals("moov");
            return size;
        } else if (size32 == 0 || name.equals("mdat")) {
            in.skipNBytes(size32 == 0 ? 0 : body);
            return size32 == 0 ? 0 : size;
        }
        byte[] content = new byte[(int) body];
        in.readFully(content);
        ByteBuffer b = ByteBuffer.wrap(content);
        if (name.equals("mvhd")) {
            int version = b.get(0);
            long timescale = b.getInt(version == 1 ? 20 : 12);
            durationUs = (version == 1 ? b.getLong(24) : b.getInt(16) & 0xFFFFFFFFL) * 1_000_000 / timescale;
        } else if (name.equals("tkhd")) {
            track.setWidth(b.getInt(content.length - 8) >> 16).setHeight(b.getInt(content.length - 4) >> 16);
        } else if (name.equals("mdhd")) {
            int code = b.getShort(b.get(0) == 1 ? 32 : 20);
            track.setLanguage(new String(new char[] {(char) (((code >> 10) & 31) + 0x60),
                    (char) (((code >> 5) & 31) + 0x60), (char) ((code & 31) + 0x60)}));
        } else if (name.equals("hdlr")) {
            handler = new String(content, 8, 4, StandardCharsets.US_ASCII);
        } else if (name.equals("stsd") && content.length >= 16) {
            String codec = new String(content, 12, 4, StandardCharsets.US_ASCII);
            String mimeType = MimeTypes.getMediaMimeType(codec);
            track.setCodecs(codec).setSampleMimeType(mimeType != null ? mimeType : "vide".equals(handler)
                    ? MimeTypes.VIDEO_UNKNOWN : "soun".equals(handler) ? MimeTypes.AUDIO_UNKNOWN : null);
        }
        return size;
    }
}
