package dorsafen.otv.sdk.utility;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import dorsafen.otv.sdk.OTVLog;

/**
 * A helper class for detecting the content type of URL/URI.
 */
public class ContentTypeHelper {
    private static final String TAG = "ContentTypeHelper";

    private ContentTypeHelper() {}

    /**
     * Get content type from a URL
     *
     * @param url URL
     * @return Content type which can be 0 (HLS), 1 (DASH), 2 (Progressive MP4)
     *         or -1 if the content does not match HLS, DASH, or Progressive MP4
     */
    public static int getContentType(URL url) {
        // getPath drops the host and the query, so only the path's extension decides. A null url
        // throws NullPointerException.
        return getContentType(url.getPath());
    }

    /**
     * Get content type from a URI
     *
     * @param uri URI
     * @return Content type which can be 0 (HLS), 1 (DASH), 2 (Progressive MP4)
     *         or -1 if the content does not match HLS, DASH, or Progressive MP4
     */
    public static int getContentType(URI uri) throws MalformedURLException {
        // The URI must convert to a URL first. A scheme with no URL handler throws
        // MalformedURLException to the caller.
        return getContentType(uri.toURL().getPath());
    }

    /**
     * Get content type from a URL string
     *
     * @param urlString URL
     * @return Content type which can be 0 (HLS), 1 (DASH), 2 (Progressive MP4)
     *         or -1 if the content does not match HLS, DASH, or Progressive MP4
     */
    public static int getContentType(String urlString) {
        int retType = -1;
        // Null input, or input with no dot anywhere, gives -1.
        if (urlString != null && urlString.contains(".")) {
            // Cuts at the last '?', so "v/a.m3u8?t=1.5" leaves "v/a.m3u8".
            String extension = urlString.substring(0, urlString.lastIndexOf('?') != -1 ?
                    urlString.lastIndexOf('?') : urlString.length());
            extension = extension.lastIndexOf('.') != -1 ?
                    extension.substring(extension.lastIndexOf('.')) : "";
            // Matching ignores case, so ".MPD" is DASH and ".M3U" is HLS. The codes match those of
            // getContentTypeFromMime.
            if (!extension.equalsIgnoreCase(".mpd")) {
                if (!extension.equalsIgnoreCase(".m3u8") && !extension.equalsIgnoreCase(".m3u"))  {
                    if (!extension.equalsIgnoreCase(".mp4")) {
                        retType = -1;
                    } else {
                        retType = 2;
                        OTVLog.d(TAG, "return value is MP4");
                    }
                } else {
                    retType = 0;
                    OTVLog.d(TAG, "return value is HLS");
                }
            } else {
                retType = 1;
                OTVLog.d(TAG, "return value is DASH");
            }
        } else {
            retType = -1;
        }
        if (retType == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return retType;
    }

    /**
     * Get content type from a MIME
     *
     * @param mime MIME
     * @return Content type which can be 0 (HLS), 1 (DASH), 2 (Progressive MP4)
     *         or -1 if the content does not match HLS, DASH, or Progressive MP4
     */
    public static int getContentTypeFromMime(String mime) {
        // The whole MIME string must match, ignoring case. A value with parameters, such as
        // "video/mp4; codecs=avc1", is unknown.
        int contentType = -1;
        if (mime != null) {
            if (isHLS(mime)) {
                contentType = 0;
                OTVLog.d(TAG, "return value is HLS");
            } else if (isDASH(mime)) {
                contentType = 1;
                OTVLog.d(TAG, "return value is DASH");
            } else if (isProgressiveMP4(mime)) {
                contentType = 2;
                OTVLog.d(TAG, "return value is MP4");
            }
        }
        if (contentType == -1) {
            OTVLog.w(TAG, "return value is UNKNOWN");
        }
        return contentType;
    }

    /**
     * Accepts the common registered and unofficial HLS playlist MIME variants.
     */
    private static boolean isHLS(String mime) {
        return mime.equalsIgnoreCase("application/vnd.apple.mpegurl") ||
                mime.equalsIgnoreCase("application/x-mpegurl") ||
                mime.equalsIgnoreCase("application/mpegurl") ||
                mime.equalsIgnoreCase("video/x-mpegurl") ||
                mime.equalsIgnoreCase("video/mpegurl") ||
                mime.equalsIgnoreCase("audio/x-mpegurl") ||
                mime.equalsIgnoreCase("audio/mpegurl");
    }

    private static boolean isDASH(String mime) {
        return mime.equalsIgnoreCase("application/dash+xml");
    }

    private static boolean isProgressiveMP4(String mime) {
        return mime.equalsIgnoreCase("video/mp4")
                || mime.equalsIgnoreCase("audio/mp4");
    }
}
