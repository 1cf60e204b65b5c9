// Stand-in for ExoPlayer 2's HlsMediaSource, with the fork's start segment index for live streams and its
// onCCTracksChanged report. Its load() fetches the master playlist and the first variant's media playlist; the other
// media playlists are fetched when their chunks are wanted. Track groups: the variants (trick-play ones aside) form
// one group, then each audio rendition, each subtitle rendition and each closed-caption rendition is a group.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.BaseMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HlsMediaSource extends MediaSource {

    public static final class Factory extends BaseMediaSourceFactory {
        private int startSegmentIndex;

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        /** Live playback starts this many segments into the media playlist. */
        public Factory setStartSegmentIndex(int startSegmentIndex) {
            this.startSegmentIndex = startSegmentIndex;
            return this;
        }

        @Override
        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem, dataSourceFactory, getDrmSessionManager(mediaItem),
                    loadErrorHandlingPolicy, startSegmentIndex);
        }
    }

    private final int startSegmentIndex;
    /** The playlist URL of each variant's and rendition's format. */
    private final Map<Format, Uri> playlistUrls = new ConcurrentHashMap<>();
    private final Map<Uri, HlsMediaPlaylist> mediaPlaylists = new ConcurrentHashMap<>();

    private HlsMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory,
                           DrmSessionManager drmSessionManager, LoadErrorHandlingPolicy policy, int startSegmentIndex) {
        super(mediaItem, dataSourceFactory, drmSessionManager, policy);
        this.startSegmentIndex = startSegmentIndex;
    }

    @Override
    public Timeline load() throws IOException {
        mediaPlaylists.clear();
        HlsPlaylist playlist = loadManifest(mediaItem.uri, new HlsPlaylistParser());
        HlsMasterPlaylist master = playlist instanceof HlsMasterPlaylist ? (HlsMasterPlaylist) playlist
                : new HlsMasterPlaylist(playlist.baseUri, Collections.singletonList(new HlsMasterPlaylist.Variant(
                        mediaItem.uri, new Format.Builder().setId("0").setSampleMimeType(MimeTypes.VIDEO_UNKNOWN)
                        .build())), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        if (!mediaItem.streamKeys.isEmpty()) {
            master = master.copy(mediaItem.streamKeys);
        }
        List<TrackGroup> groups = new ArrayList<>();
        List<Format> variantFormats = new ArrayList<>();
        for (HlsMasterPlaylist.Variant variant : master.variants) {
            playlistUrls.put(variant.format, variant.url);
            if ((variant.format.roleFlags & C.ROLE_FLAG_TRICK_PLAY) == 0) {
                variantFormats.add(variant.format);
            }
        }
        if (variantFormats.isEmpty()) {
            throw new ParserException("No playable variant in " + mediaItem.uri);
        }
        groups.add(new TrackGroup(variantFormats.toArray(new Format[0])));
        int closedCaptions = 0;
        List<HlsMasterPlaylist.Rendition> renditions = new ArrayList<>(master.audios);
        renditions.addAll(master.subtitles);
        renditions.addAll(master.closedCaptions);
        for (HlsMasterPlaylist.Rendition rendition : renditions) {
            if (rendition.url != null) {
                playlistUrls.put(rendition.format, rendition.url);
            }
            groups.add(new TrackGroup(rendition.format));
            closedCaptions |= MimeTypes.APPLICATION_CEA608.equals(rendition.format.sampleMimeType) ? 1
                    : MimeTypes.APPLICATION_CEA708.equals(rendition.format.sampleMimeType) ? 2 : 0;
        }
        int ccTracks = closedCaptions;
        dispatchEvent(l -> l.onCCTracksChanged(ccTracks));
        HlsMediaPlaylist media = playlist instanceof HlsMediaPlaylist ? (HlsMediaPlaylist) playlist
                : mediaPlaylist(playlistUrls.get(variantFormats.get(0)));
        mediaPlaylists.put(playlistUrls.get(variantFormats.get(0)), media);
        boolean live = !media.hasEndTag;
        long startUs = live && !media.segments.isEmpty()
                ? media.segments.get(Math.min(startSegmentIndex, media.segments.size() - 1)).relativeStartTimeUs : 0;
        return new Timeline(media.durationUs, live, new HlsManifest(master, media),
                new TrackGroupArray(groups.toArray(new TrackGroup[0])), startUs);
    }

    /** The segments of the format's media playlist; none for renditions the variants carry. */
    @Override
    public List<Chunk> getChunks(Format format) throws IOException {
        List<Chunk> chunks = new ArrayList<>();
        Uri url = playlistUrls.get(format);
        if (url != null) {
            for (HlsMediaPlaylist.Segment segment : mediaPlaylist(url).segments) {
                chunks.add(new Chunk(Uri.parse(segment.url), segment.relativeStartTimeUs, segment.durationUs));
            }
        }
        return chunks;
    }

    private HlsMediaPlaylist mediaPlaylist(Uri url) throws IOException {
        HlsMediaPlaylist media = mediaPlaylists.get(url);
        if (media == null) {
            HlsPlaylist playlist = loadManifest(url, new HlsPlaylistParser());
            if (!(playlist instanceof HlsMediaPlaylist)) {
                throw new ParserException("Not a media playlist: " + url);
            }
            media = (HlsMediaPlaylist) playlist;
            mediaPlaylists.put(url, media);
        }
        return media;
    }
}
