// Stand-in for ExoPlayer 2's DashManifestParser, with the fork's behaviour: it keeps the MPD text, and image
// adaptation sets are typed 10001 with their tile grid ("COLSxROWS") in each representation's Format.label.
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {
    /**
     * Years, months and a leading minus are not in this pattern, so such a value gives the
     * fallback; ExoPlayer's Util.parseXsDuration accepts them.
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");
    /** The values of the scheme urn:mpeg:dash:role:2011; the role flag of value i is 1 << i. */
    private static final List<String> ROLES = Arrays.asList("main", "alternate", "supplementary", "commentary",
            "dub", "emergency", "caption", "subtitle", "sign", "description");
    private static final int MAIN = 1 << ROLES.indexOf("main");
    private static final int TYPE_IMAGE = C.TRACK_TYPE_CUSTOM_BASE + 1;

    /**
     * Parses the MPD: periods, adaptation sets with type, language and role, representations with their formats,
     * SegmentTemplate (with SegmentTimeline) or SegmentList, ContentProtection into DrmInitData; BaseURLs resolve
     * against uri. Malformed input throws ParserException.
     */
    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        byte[] raw = Util.toByteArray(inputStream);
        Element mpd;
        try {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(raw)).getDocumentElement();
        } catch (Exception e) {
            throw new ParserException("Malformed MPD at " + uri + ": " + e.getMessage());
        }
        if (!"MPD".equals(name(mpd))) {
            throw new ParserException("Not an MPD: " + uri);
        }
        String baseUrl = baseUrl(mpd, uri.toString());
        List<Period> periods = new ArrayList<>();
        long nextStartMs = 0;
        try {
            for (Element period : children(mpd, "Period")) {
                long startMs = durationMs(period.getAttribute("start"), nextStartMs);
                List<AdaptationSet> sets = new ArrayList<>();
                for (Element set : children(period, "AdaptationSet")) {
                    sets.add(parseAdaptationSet(set, period, baseUrl(period, baseUrl), sets.size()));
                }
                periods.add(new Period(period.getAttribute("id"), startMs, sets));
                nextStartMs = startMs + durationMs(period.getAttribute("duration"), 0);
            }
        } catch (IllegalArgumentException e) {
            throw new ParserException("Malformed value in the MPD at " + uri + ": " + e.getMessage());
        }
        return new DashManifest("dynamic".equals(mpd.getAttribute("type")),
                durationMs(mpd.getAttribute("mediaPresentationDuration"), C.TIME_UNSET), periods,
                new String(raw, StandardCharsets.UTF_8));
    }

    private AdaptationSet parseAdaptationSet(Element set, Element period, String parentBaseUrl, int index) {
        String baseUrl = baseUrl(set, parentBaseUrl);
        String contentType = set.getAttribute("contentType");
        int type = trackType(contentType.isEmpty() ? set.getAttribute("mimeType") : contentType + "/");
        List<Representation> representations = new ArrayList<>();
        for (Element representation : children(set, "Representation")) {
            Representation r = parseRepresentation(representation, set, period, baseUrl, type == TYPE_IMAGE);
            representations.add(r);
            if (type == C.TRACK_TYPE_UNKNOWN) {
                type = trackType(r.format.sampleMimeType);
            }
        }
        // A set without an id gets its index in the period here; ExoPlayer's parser gives it
        // AdaptationSet.ID_UNSET instead.
        int id = set.getAttribute("id").isEmpty() ? index : Integer.parseInt(set.getAttribute("id"));
        return new AdaptationSet(id, type, representations);
    }

    private Representation parseRepresentation(Element representation, Element set, Element period,
                                               String parentBaseUrl, boolean image) {
        String mimeType = attribute("mimeType", representation, set);
        String codecs = attribute("codecs", representation, set);
        String[] codecList = Util.splitCodecs(codecs);
        String sampleMimeType = codecList.length > 0 ? MimeTypes.getMediaMimeType(codecList[0]) : null;
        if (sampleMimeType == null) {
            sampleMimeType = mimeType.startsWith("video/") ? MimeTypes.VIDEO_UNKNOWN
                    : mimeType.startsWith("audio/") ? MimeTypes.AUDIO_UNKNOWN : mimeType.isEmpty() ? null : mimeType;
        }
        int roleFlags = 0;
        for (Element descriptor : descriptors(representation, set, "Role", "Accessibility")) {
            int role = ROLES.indexOf(descriptor.getAttribute("value"));
            if ("urn:mpeg:dash:role:2011".equals(descriptor.getAttribute("schemeIdUri")) && role >= 0) {
                roleFlags |= 1 << role;
            }
        }
        String label = null;
        for (Element property : descriptors(representation, set, "EssentialProperty", "SupplementalProperty")) {
            String scheme = property.getAttribute("schemeIdUri");
            if (scheme.equals("http://dashif.org/guidelines/trickmode")) {
                roleFlags |= C.ROLE_FLAG_TRICK_PLAY;
            } else if (image && scheme.equals("http://dashif.org/guidelines/thumbnail_tile")) {
                label = property.getAttribute("value");
            }
        }
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        for (Element protection : descriptors(representation, set, "ContentProtection")) {
            // Only urn:uuid: schemes become SchemeData, with their pssh text decoded as is;
            // ExoPlayer's parser also reads a PlayReady mspr:pro element into scheme data.
            String scheme = protection.getAttribute("schemeIdUri").toLowerCase();
            if (scheme.startsWith("urn:uuid:")) {
                Element pssh = first(protection, "pssh");
                schemeDatas.add(new DrmInitData.SchemeData(UUID.fromString(scheme.substring(9)), mimeType,
                        pssh == null ? null : Base64.getMimeDecoder().decode(pssh.getTextContent().trim())));
            }
        }
        String[] sar = attribute("sar", representation, set).split(":");
        String language = attribute("lang", representation, set);
        Format format = new Format.Builder().setId(representation.getAttribute("id"))
                .setSampleMimeType(sampleMimeType).setCodecs(codecs.isEmpty() ? null : codecs)
                .setPeakBitrate(intValue(representation.getAttribute("bandwidth")))
                .setWidth(intValue(attribute("width", representation, set)))
                .setHeight(intValue(attribute("height", representation, set)))
                .setFrameRate(frameRate(attribute("frameRate", representation, set)))
                .setPixelWidthHeightRatio(sar.length == 2 && Float.parseFloat(sar[1]) != 0
                        ? Float.parseFloat(sar[0]) / Float.parseFloat(sar[1]) : 1)
                .setLanguage(language.isEmpty() ? null : language)
                .setRoleFlags(roleFlags).setSelectionFlags((roleFlags & MAIN) != 0 ? C.SELECTION_FLAG_DEFAULT : 0)
                .setLabel(label).setDrmInitData(schemeDatas.isEmpty() ? null : new DrmInitData(schemeDatas))
                .build();
        return withSegments(format, baseUrl(representation, parentBaseUrl), representation, set, period);
    }

    /**
     * The representation with its SegmentTemplate (whose attributes each come from the innermost level giving
     * them) or SegmentList, timed by a duration or a SegmentTimeline; with neither, a single segment.
     */
    private static Representation withSegments(Format format, String baseUrl, Element representation, Element set,
                                               Element period) {
        List<Element> templates = new ArrayList<>();
        for (Element level : new Element[] {representation, set, period}) {
            templates.addAll(children(level, "SegmentTemplate"));
        }
        Element list = first(representation, "SegmentList");
        // A SegmentList is looked for on the representation and its adaptation set only;
        // ExoPlayer's parser also inherits one given on the period.
        list = list != null ? list : first(set, "SegmentList");
        if (templates.isEmpty() && list == null) {
            return new Representation.SingleSegmentRepresentation(format, baseUrl);
        }
        List<Element> segmentInfo = templates.isEmpty() ? Collections.singletonList(list) : templates;
        List<Long> starts = new ArrayList<>();
        List<Long> durations = new ArrayList<>();
        Element timeline = null;
        for (Element level : segmentInfo) {
            timeline = timeline != null ? timeline : first(level, "SegmentTimeline");
        }
        long time = 0;
        for (Element s : timeline == null ? new ArrayList<Element>() : children(timeline, "S")) {
            time = longValue(s.getAttribute("t"), time);
            long d = longValue(s.getAttribute("d"), 0);
            // An S with r="-1" adds no segment here, because the loop needs repeat >= 0; in
            // ExoPlayer such an S repeats up to the next S's t or the end of the period.
            for (long repeat = longValue(s.getAttribute("r"), 0); repeat >= 0; repeat--, time += d) {
                starts.add(time);
                durations.add(d);
            }
        }
        List<String> mediaUrls = new ArrayList<>();
        for (Element segmentUrl : list == null ? new ArrayList<Element>() : children(list, "SegmentURL")) {
            mediaUrls.add(segmentUrl.getAttribute("media"));
        }
        return new Representation.MultiSegmentRepresentation(format, baseUrl,
                longValue(inherited("presentationTimeOffset", segmentInfo), 0),
                longValue(inherited("timescale", segmentInfo), 1), longValue(inherited("startNumber", segmentInfo), 1),
                longValue(inherited("duration", segmentInfo), 0),
                timeline == null ? null : starts.stream().mapToLong(Long::longValue).toArray(),
                timeline == null ? null : durations.stream().mapToLong(Long::longValue).toArray(),
                templates.isEmpty() ? null : inherited("media", templates), mediaUrls);
    }

    /** C.TRACK_TYPE_* of a MIME type or content type ("video/"), or the fork's image type. */
    private static int trackType(String mimeType) {
        if (mimeType == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (mimeType.startsWith("image/")) {
            return TYPE_IMAGE;
        }
        return MimeTypes.getTrackType(mimeType);
    }

    /** An attribute of the element, else of its adaptation set; "" when neither has it. */
    private static String attribute(String name, Element representation, Element set) {
        String value = representation.getAttribute(name);
        return value.isEmpty() ? set.getAttribute(name) : value;
    }

    /** A segment attribute from the innermost level that gives it; "" when none does. */
    private static String inherited(String name, List<Element> levels) {
        for (Element level : levels) {
            if (!level.getAttribute(name).isEmpty()) {
                return level.getAttribute(name);
            }
        }
        return "";
    }

    /** The descriptors of these names on the adaptation set and on the representation. */
    private static List<Element> descriptors(Element representation, Element set, String... names) {
        List<Element> found = new ArrayList<>();
        for (String name : names) {
            found.addAll(children(set, name));
            found.addAll(children(representation, name));
        }
        return found;
    }

    private static String baseUrl(Element element, String parentBaseUrl) {
        Element base = first(element, "BaseURL");
        return base == null ? parentBaseUrl
                : URI.create(parentBaseUrl).resolve(base.getTextContent().trim()).toString();
    }

    private static Element first(Element parent, String name) {
        List<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Child elements by local name (any namespace prefix). */
    private static List<Element> children(Element parent, String name) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(name((Element) n))) {
                elements.add((Element) n);
            }
        }
        return elements;
    }

    private static String name(Element element) {
        return element.getTagName().substring(element.getTagName().indexOf(':') + 1);
    }

    private static int intValue(String value) {
        return value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value.trim());
    }

    private static long longValue(String value, long fallback) {
        return value.isEmpty() ? fallback : Long.parseLong(value.trim());
    }

    /** "30" or "30000/1001"; Format.NO_VALUE when absent. */
    private static float frameRate(String value) {
        String[] parts = value.split("/");
        return value.isEmpty() ? Format.NO_VALUE
                : parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) : Float.parseFloat(value);
    }

    /** An xs:duration such as "PT1M30.5S" in milliseconds, or the fallback when absent. */
    private static long durationMs(String value, long fallback) {
        Matcher m = DURATION.matcher(value);
        if (value.isEmpty() || !m.matches()) {
            return fallback;
        }
        double seconds = 0;
        int[] unit = {86_400, 3_600, 60, 1};
        for (int i = 0; i < 4; i++) {
            seconds += m.group(i + 1) == null ? 0 : Double.parseDouble(m.group(i + 1)) * unit[i];
        }
        return Math.round(seconds * 1000);
    }
}
