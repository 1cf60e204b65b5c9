// Stand-in for ExoPlayer 2's HlsPlaylistParser: reads a master or a media playlist (RFC 8216). URLs in the playlist
// resolve against the playlist's own URL.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the whole stream into trimmed, non-blank lines, then lets the first master or media tag it
 * finds pick the parser, with attributes() and resolve() shared by both. Unlike ExoPlayer, whose
 * media playlist parsing also handles tags such as EXT-X-MEDIA-SEQUENCE, EXT-X-BYTERANGE,
 * EXT-X-MAP and EXT-X-DISCONTINUITY, this stub reads only EXTINF, EXT-X-KEY and EXT-X-ENDLIST in a
 * media playlist and skips every other tag.
 */
public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    /** CHARACTERISTICS values, and the role flags they stand for. */
    private static final String[] CHARACTERISTICS = {"public.accessibility.describes-video",
            "public.accessibility.transcribes-spoken-dialog", "public.accessibility.describes-music-and-sound",
            "public.easy-to-read"};
    private static final int[] CHARACTERISTIC_ROLE_FLAGS = {C.ROLE_FLAG_DESCRIBES_VIDEO,
            C.ROLE_FLAG_TRANSCRIBES_DIALOG, C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND, C.ROLE_FLAG_EASY_TO_READ};

    /**
     * An HlsMasterPlaylist (EXT-X-STREAM-INF variants with BANDWIDTH, RESOLUTION, CODECS, FRAME-RATE; I-frame variants
     * as trick-play formats; EXT-X-MEDIA audio, subtitle and closed-caption renditions) or an HlsMediaPlaylist
     * (EXTINF segments, EXT-X-KEY, EXT-X-ENDLIST). Anything else throws ParserException.
     */
    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            // ExoPlayer throws UnrecognizedInputFormatException, a ParserException subclass, when
            // the header is missing; this stub throws a plain ParserException.
            throw new ParserException("Not an HLS playlist: " + uri);
        }
        String baseUri = uri.toString();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:")) {
                return parseMaster(baseUri, lines);
            } else if (line.startsWith("#EXTINF") || line.startsWith("#EXT-X-TARGETDURATION")) {
                return parseMedia(baseUri, lines);
            }
        }
        throw new ParserException("Neither a master nor a media playlist: " + uri);
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) throws ParserException {
        List<HlsMasterPlaylist.Variant> variants = new ArrayList<>();
        List<Map<String, String>> media = new ArrayList<>();
        Map<String, String> audioCodecs = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            boolean iFrame = line.startsWith("#EXT-X-I-FRAME-STREAM-INF:");
            if (line.startsWith("#EXT-X-MEDIA:")) {
                media.add(attributes(line));
            } else if (iFrame || line.startsWith("#EXT-X-STREAM-INF:")) {
                Map<String, String> a = attributes(line);
                String url = iFrame ? a.get("URI") : i + 1 < lines.size() ? lines.get(++i) : null;
                if (url == null || url.startsWith("#")) {
                    throw new ParserException("Variant without a URI: " + line);
                }
                String codecs = a.get("CODECS");
                String mimeType = MimeTypes.VIDEO_UNKNOWN;
                for (String codec : Util.splitCodecs(codecs)) {
                    String codecMimeType = MimeTypes.getMediaMimeType(codec);
                    if (MimeTypes.isVideo(codecMimeType) || (MimeTypes.isAudio(codecMimeType)
                            && mimeType.equals(MimeTypes.VIDEO_UNKNOWN) && !a.containsKey("RESOLUTION"))) {
                        mimeType = codecMimeType;
                    }
                    if (MimeTypes.isAudio(codecMimeType) && a.containsKey("AUDIO")) {
                        audioCodecs.putIfAbsent(a.get("AUDIO"), codec);
                    }
                }
                // Only BANDWIDTH is read, as the peak bitrate; ExoPlayer also takes
                // AVERAGE-BANDWIDTH as the average bitrate, which this stub ignores.
                Format.Builder format = new Format.Builder().setId(Integer.toString(variants.size()))
                        .setSampleMimeType(mimeType).setCodecs(codecs)
                        .setPeakBitrate(Integer.parseInt(a.getOrDefault("BANDWIDTH", "-1")))
                        .setRoleFlags(iFrame ? C.ROLE_FLAG_TRICK_PLAY : 0);
                String[] resolution = a.getOrDefault("RESOLUTION", "").split("x");
                if (resolution.length == 2) {
                    format.setWidth(Integer.parseInt(resolution[0])).setHeight(Integer.parseInt(resolution[1]));
                }
                if (a.containsKey("FRAME-RATE")) {
                    format.setFrameRate(Float.parseFloat(a.get("FRAME-RATE")));
                }
                variants.add(new HlsMasterPlaylist.Variant(Uri.parse(resolve(baseUri, url)), format.build()));
            }
        }
        List<HlsMasterPlaylist.Rendition> audios = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> subtitles = new ArrayList<>();
        List<HlsMasterPlaylist.Rendition> closedCaptions = new ArrayList<>();
        for (Map<String, String> a : media) {
            String type = a.getOrDefault("TYPE", "");
            String groupId = a.get("GROUP-ID");
            Format.Builder format = new Format.Builder().setId(groupId + ":" + a.get("NAME"))
                    .setLabel(a.get("NAME")).setLanguage(a.get("LANGUAGE"))
                    .setSelectionFlags(("YES".equals(a.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0)
                            | ("YES".equals(a.get("FORCED")) ? C.SELECTION_FLAG_FORCED : 0)
                            | ("YES".equals(a.get("AUTOSELECT")) ? C.SELECTION_FLAG_AUTOSELECT : 0))
                    .setRoleFlags(roleFlags(a.get("CHARACTERISTICS")));
            Uri url = a.containsKey("URI") ? Uri.parse(resolve(baseUri, a.get("URI"))) : null;
            if (type.equals("AUDIO")) {
                String codec = audioCodecs.get(groupId);
                format.setCodecs(codec).setSampleMimeType(codec != null && MimeTypes.getMediaMimeType(codec) != null
                        ? MimeTypes.getMediaMimeType(codec) : MimeTypes.AUDIO_UNKNOWN);
                audios.add(new HlsMasterPlaylist.Rendition(url, format.build(), groupId, a.get("NAME")));
            } else if (type.equals("SUBTITLES")) {
                format.setSampleMimeType(MimeTypes.TEXT_VTT);
                subtitles.add(new HlsMasterPlaylist.Rendition(url, format.build(), groupId, a.get("NAME")));
            } else if (type.equals("CLOSED-CAPTIONS")) {
                format.setSampleMimeType(a.getOrDefault("INSTREAM-ID", "").startsWith("CC")
                        ? MimeTypes.APPLICATION_CEA608 : MimeTypes.APPLICATION_CEA708);
                closedCaptions.add(new HlsMasterPlaylist.Rendition(null, format.build(), groupId, a.get("NAME")));
            }
        }
        return new HlsMasterPlaylist(baseUri, variants, audios, subtitles, closedCaptions);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        long durationUs = 0;
        long segmentDurationUs = -1;
        String keyUri = null;
        boolean hasEndTag = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                String seconds = line.substring(8).split(",", 2)[0].trim();
                segmentDurationUs = (long) (Double.parseDouble(seconds) * 1_000_000);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> a = attributes(line);
                // Any METHOD other than NONE gives a key URI here, SAMPLE-AES included; ExoPlayer
                // sets fullSegmentEncryptionKeyUri only for AES-128 and turns SAMPLE-AES keys into
                // DRM data instead.
                keyUri = "NONE".equals(a.get("METHOD")) ? null : resolve(baseUri, a.get("URI"));
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                if (segmentDurationUs < 0) {
                    throw new ParserException("Segment without EXTINF: " + line);
                }
                segments.add(new HlsMediaPlaylist.Segment(resolve(baseUri, line), durationUs, segmentDurationUs,
                        keyUri));
                durationUs += segmentDurationUs;
                segmentDurationUs = -1;
            }
        }
        return new HlsMediaPlaylist(baseUri, durationUs, hasEndTag, segments);
    }

    /** The attributes of a tag line, with quoted values unquoted. */
    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            String value = m.group(2);
            attributes.put(m.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return attributes;
    }

    private static int roleFlags(String characteristics) {
        int flags = 0;
        for (int i = 0; characteristics != null && i < CHARACTERISTICS.length; i++) {
            if (characteristics.contains(CHARACTERISTICS[i])) {
                flags |= CHARACTERISTIC_ROLE_FLAGS[i];
            }
        }
        return flags;
    }

    private static String resolve(String baseUri, String reference) {
        return reference == null ? null : URI.create(baseUri).resolve(reference.trim()).toString();
    }
}
