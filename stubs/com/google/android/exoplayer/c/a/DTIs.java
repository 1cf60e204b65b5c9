// Stand-in for ExoPlayer 1's DASH MPD parser (scrambled to c.a.DTIs), written from its callers in this project and
// the DASH MPD format: periods, adaptation sets, content protections, representations with their formats, segment
// templates, BaseURLs and the UTCTiming element.
package com.google.android.exoplayer.c.a;

import com.google.android.exoplayer.b.y1OK;
import com.google.android.exoplayer.j.bSbq;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class DTIs implements bSbq.Parser<pC0P> {

    /**
     * The pattern reads days, hours, minutes and seconds only, so a duration with years or months,
     * such as "P1Y" or "P2M", makes durationMs give -1 here, whereas ExoPlayer's own xs:duration
     * parsing accepts both.
     */
    private static final Pattern DURATION =
            Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    private final String contentId;

    public DTIs(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public pC0P parse(String connectionUrl, InputStream inputStream) throws IOException {
        Element mpd;
        try {
            mpd = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Cannot parse the MPD at " + connectionUrl, e);
        }
        if (!"MPD".equals(mpd.getTagName())) {
            throw new IOException("Not an MPD: " + connectionUrl);
        }
        String baseUrl = baseUrl(mpd, connectionUrl);
        aKYo utcTiming = null;
        List<UxZm> periods = new ArrayList<>();
        for (Element child : children(mpd, null)) {
            if (child.getTagName().equals("UTCTiming")) {
                utcTiming = new aKYo(child.getAttribute("schemeIdUri"), child.getAttribute("value"));
            } else if (child.getTagName().equals("Period")) {
                periods.add(parsePeriod(child, baseUrl));
            }
        }
        return new pC0P("dynamic".equals(mpd.getAttribute("type")), utcTiming,
                durationMs(mpd.getAttribute("mediaPresentationDuration")),
                dateTimeMs(mpd.getAttribute("availabilityStartTime")), periods);
    }

    private UxZm parsePeriod(Element period, String parentBaseUrl) {
        String baseUrl = baseUrl(period, parentBaseUrl);
        List<e8UM> adaptationSets = new ArrayList<>();
        for (Element set : children(period, "AdaptationSet")) {
            adaptationSets.add(parseAdaptationSet(set, baseUrl));
        }
        long start = durationMs(period.getAttribute("start"));
        return new UxZm(period.getAttribute("id"), start == -1 ? 0 : start, adaptationSets);
    }

    private e8UM parseAdaptationSet(Element set, String parentBaseUrl) {
        String baseUrl = baseUrl(set, parentBaseUrl);
        List<String> protections = new ArrayList<>();
        for (Element protection : children(set, "ContentProtection")) {
            protections.add(protection.getAttribute("schemeIdUri"));
        }
        Element template = first(set, "SegmentTemplate");
        List<oK3K> representations = new ArrayList<>();
        int type = typeOf(set.getAttribute("contentType"), set.getAttribute("mimeType"));
        for (Element representation : children(set, "Representation")) {
            oK3K r = parseRepresentation(representation, set, template, baseUrl);
            representations.add(r);
            if (type == e8UM.TYPE_UNKNOWN) {
                type = typeOf("", r.e8UM.mimeType);
            }
        }
        return new e8UM(type, protections, representations);
    }

    private oK3K parseRepresentation(Element representation, Element set, Element setTemplate,
            String parentBaseUrl) {
        String mimeType = attribute(representation, set, "mimeType");
        int channels = -1;
        Element channelConfiguration = first(representation, "AudioChannelConfiguration");
        if (channelConfiguration == null) {
            channelConfiguration = first(set, "AudioChannelConfiguration");
        }
        if (channelConfiguration != null) {
            channels = intValue(channelConfiguration.getAttribute("value"), -1);
        }
        String language = set.getAttribute("lang");
        y1OK format = new y1OK(representation.getAttribute("id"), mimeType,
                intValue(attribute(representation, set, "width"), -1),
                intValue(attribute(representation, set, "height"), -1),
                frameRate(attribute(representation, set, "frameRate")), channels,
                intValue(attribute(representation, set, "audioSamplingRate"), -1),
                intValue(representation.getAttribute("bandwidth"), 0), language.isEmpty() ? null : language,
                attribute(representation, set, "codecs"));
        Element template = first(representation, "SegmentTemplate");
        if (template == null) {
            template = setTemplate;
        }
        String baseUrl = baseUrl(representation, parentBaseUrl);
        // Only SegmentTemplate is read, and only its fixed duration, not a SegmentTimeline; a
        // representation without a template gets no media template and a segment duration of -1,
        // whereas ExoPlayer's parser also reads SegmentBase and SegmentList.
        if (template == null) {
            return new oK3K(format, baseUrl, null, null, 1, -1);
        }
        long timescale = intValue(template.getAttribute("timescale"), 1);
        long duration = intValue(template.getAttribute("duration"), 0);
        String initialization = template.getAttribute("initialization");
        return new oK3K(format, baseUrl, template.getAttribute("media"),
                initialization.isEmpty() ? null : initialization,
                intValue(template.getAttribute("startNumber"), 1), duration * 1000000L / timescale);
    }

    private static int typeOf(String contentType, String mimeType) {
        String type = !contentType.isEmpty() ? contentType : mimeType;
        if (type.startsWith("video")) {
            return e8UM.TYPE_VIDEO;
        } else if (type.startsWith("audio")) {
            return e8UM.TYPE_AUDIO;
        } else if (type.startsWith("text") || type.contains("ttml") || type.contains("vtt")) {
            return e8UM.TYPE_TEXT;
        }
        return e8UM.TYPE_UNKNOWN;
    }

    private static String attribute(Element element, Element parent, String name) {
        String value = element.getAttribute(name);
        return value.isEmpty() ? parent.getAttribute(name) : value;
    }

    private static String baseUrl(Element element, String parentBaseUrl) {
        Element base = first(element, "BaseURL");
        return base == null ? parentBaseUrl : URI.create(parentBaseUrl).resolve(base.getTextContent().trim()).toString();
    }

    private static Element first(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || tag.equals(((Element) n).getTagName()))) {
                elements.add((Element) n);
            }
        }
        return elements;
    }

    private static int intValue(String value, int fallback) {
        try {
            return value.isEmpty() ? fallback : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A frame rate such as "30" or "30000/1001"; -1 when absent. */
    private static float frameRate(String value) {
        if (value.isEmpty()) {
            return -1;
        }
        String[] parts = value.split("/");
        return parts.length == 2 ? Float.parseFloat(parts[0]) / Float.parseFloat(parts[1]) : Float.parseFloat(value);
    }

    /** An xs:duration such as "PT1M30.5S", in milliseconds; -1 when absent. */
    static long durationMs(String value) {
        Matcher m = DURATION.matcher(value);
        if (value.isEmpty() || !m.matches()) {
            return -1;
        }
        double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
        return Math.round(seconds * 1000);
    }

    /** An xs:dateTime in UTC such as "2024-01-01T00:00:00Z", in milliseconds since the epoch; -1 when absent. */
    static long dateTimeMs(String value) {
        // Only the first 19 characters are read and taken as UTC, so "2024-01-01T02:00:00+02:00"
        // gives two o'clock UTC and fractional seconds are dropped, whereas ExoPlayer's
        // xs:dateTime parsing applies the offset.
        if (value.length() < 19) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value.substring(0, 19)).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }
}
