/*
 * Downloads a DASH manifest for a URL, keeps its text, and parses it with ExoPlayer's
 * DashManifestParser to list the DRM scheme UUIDs and key system names found in video adaptation
 * sets. The constructor starts the download only for URLs whose extension is .mpd or unrecognised.
 * The result reaches the listener through onSuccess, after which getMpd and the parsing getters
 * work on the stored text, or through onFail. Every getter reparses the text, and while
 * Utils.isUTTest() is true no download happens and parsing returns the static manifest set by
 * setDummyParsedManifest.
 */
package dorsafen.otv.sdk.utility;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import dorsafen.otv.sdk.OTVLog;

public class MpdParser {
    private static final String TAG = "MpdParser";
    /**
     * Applies only to the connect phase of the manifest GET, in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private MpdDownloadListener mMpdDownloadListener;

    private String mUrl;
    private String mMpd;
    /**
     * Static, so one value serves every instance; it is returned in place of any parse while
     * Utils.isUTTest() is true.
     */
    private static DashManifest sDummyParsedManifest;

    public static void setDummyParsedManifest(DashManifest manifest) {
        sDummyParsedManifest = manifest;
    }

    public MpdParser(String url, MpdDownloadListener mpdDownloadListener) {
        OTVLog.i(TAG, "Enter");

        mUrl = url;
        mMpdDownloadListener = mpdDownloadListener;

        if (!Utils.isUTTest()) {
            // For example, a URL ending in .mpd?token=1 yields 1 and downloads, while one ending
            // in .m3u8 yields 0 and only logs. In that second case the listener is never called
            // and mMpd stays null.
            int contentType = ContentTypeHelper.getContentType(mUrl);
            // 1 is DASH, -1 is unknown
            if ((contentType == 1) || (contentType == -1)) {
                downloadMpdAsync();
            } else {
                OTVLog.w(TAG, "The url is invalid :" + mUrl);
            }
        }

        OTVLog.i(TAG, "Leave");
    }

    // UT Only
    MpdParser(String url, MpdDownloadListener mpdDownloadListener, String mpd) {
        this(url, mpdDownloadListener);
        mMpd = mpd;
        mMpdDownloadListener.onFail(this, new IllegalStateException("UT"));
        mMpdDownloadListener.onSuccess(this);
    }

    /**
     * Parses the stored text again on every call, so callers should keep the result rather than
     * call this repeatedly.
     */
    public DashManifest getParsedManifest() {
        return parseDashManifest(mUrl, mMpd);
    }

    public String getMpd() {
        return mMpd;
    }

    public List<String> getSupportedDrmTypes() {
        return getSupportedDrmTypesFromMpd(mUrl, mMpd);
    }

    public List<String> getDrmUUIDs() {
        return getDrmUUIDsFromMpd(mUrl, mMpd);
    }

    /**
     * On API 24 (N) and up the fetch runs asynchronously, but get() blocks the calling thread, so
     * the constructor returns only after the listener has been called on that thread. Below N an
     * AsyncTask does the fetch, and the listener is called later from its background thread.
     */
    private void downloadMpdAsync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFuture<String> fetchFileCompletableFuture =
                    CompletableFuture.supplyAsync(() -> {
                        try {
                            return fetchFileFromUrl(mUrl);
                        } catch (Exception e) {
                            // Checked exceptions cannot leave the lambda, so the exception is
                            // wrapped here. get() then throws it inside an ExecutionException,
                            // which is what onFail receives.
                            throw new IllegalStateException(e);
                        }
                    })
                            .thenApply(text -> {
                                return text;
                            });

            //Wait for async call to complete
            try {
                OTVLog.d(TAG, "Got MPD");
                // mMpd is set before onSuccess so the listener can read it through getMpd or the
                // parsing getters.
                mMpd = fetchFileCompletableFuture.get();
                if(mMpdDownloadListener != null) {
                    mMpdDownloadListener.onSuccess(this);
                }
            } catch (Exception e) {
                if(mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(this, e);
                }
            }
        } else {
            FetchFileTask fetchFileTask = new FetchFileTask();
            fetchFileTask.execute(mUrl);
        }
    }

    /**
     * GET with a 3 s connect timeout; no read timeout is set here. Any status outside 200..299,
     * or a body that fails to read, throws IOException. The body is decoded as UTF-8.
     */
    private static String fetchFileFromUrl(String urlStr) throws IOException {
        SimpleHttpRequest httpRequest = new SimpleHttpRequest(urlStr, null, null);
        httpRequest.setConnectTimeout(CONNECT_TIMEOUT_MS);
        httpRequest.makeRequest(SimpleHttpRequest.HTTP_METHOD.GET);

        int responseCode = httpRequest.getResponseCode();
        // A non-empty error message counts as failure even with a 2xx code; for example, a 200
        // that carries an error text still throws.
        if (responseCode < 200 || responseCode > 299 || !"".equals(httpRequest.getErrorMessage())) {
            throw new IOException("Couldn't fetch MPD file ("+ urlStr + ") for parsing: " +
                    httpRequest.getResponseCode() + ", " + httpRequest.getErrorMessage());
        }
        byte[] response = httpRequest.getResponseData();
        return new String(response, StandardCharsets.UTF_8);
    }

    /**
     * Returns null instead of throwing when parsing fails. The text is turned into bytes with the
     * platform default charset, and the URL is passed to the parser as the manifest's location.
     */
    public static DashManifest parseDashManifest(String mpdUrl, String mpd) {
        DashManifest dashManifest = null;
        if (Utils.isUTTest()) {
            return sDummyParsedManifest;
        }
        DashManifestParser dashParser = new DashManifestParser();
        try {
            ByteArrayInputStream manifestStream = new ByteArrayInputStream(mpd.getBytes());
            dashManifest = dashParser.parse(Uri.parse(mpdUrl), manifestStream);
            OTVLog.d(TAG, dashManifest.toString());
        } catch (Exception e) {
            OTVLog.e(TAG, e.getMessage(), e);
        }
        return dashManifest;
    }

    /**
     * Collects into a HashSet so each UUID appears once; the order of the returned list is not
     * defined, and the list is empty when parsing fails.
     */
    public static List<String> getDrmUUIDsFromMpd(String mpdUrl, String mpd) {
        Set<String> uuids = new HashSet<>();
        DashManifest dashManifest = parseDashManifest(mpdUrl, mpd);
        if (dashManifest != null) {
            traversePeriodsForDrmUuids(dashManifest, uuids);
        }
        return new ArrayList<>(uuids);
    }

    private static void traversePeriodsForDrmUuids(DashManifest dashManifest, Set<String> uuids) {
        for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
            traverseAdaptationSetsForDrmUuids(dashManifest.getPeriod(i), uuids);
        }
    }

    private static void traverseAdaptationSetsForDrmUuids(Period p, Set<String> uuids) {
        for (AdaptationSet a : p.adaptationSets) {
            // Only video adaptation sets are inspected; DRM data on audio or text sets is ignored.
            if (a.type == C.TRACK_TYPE_VIDEO) {
                traverseRepresentationsForDrmUuids(a, uuids);
            }
        }
    }

    private static void traverseRepresentationsForDrmUuids(AdaptationSet a, Set<String> uuids) {
        for (Representation r : a.representations) {
            // Representations with no format or no DRM init data contribute nothing.
            if (r.format != null && r.format.drmInitData != null) {
                traverseSchemeDataForDrmUuids(r, uuids);
            }
        }
    }

    private static void traverseSchemeDataForDrmUuids(Representation r, Set<String> uuids) {
        for (int i = 0; i < r.format.drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = r.format.drmInitData.get(i);
            // Checked in this order, and only the first match is added for each scheme entry;
            // entries matching none of the four are skipped.
            if (schemeData.matches(C.COMMON_PSSH_UUID)) {
                uuids.add(C.COMMON_PSSH_UUID.toString());
            } else if (schemeData.matches(C.CLEARKEY_UUID)) {
                uuids.add(C.CLEARKEY_UUID.toString());
            } else if (schemeData.matches(C.WIDEVINE_UUID)) {
                uuids.add(C.WIDEVINE_UUID.toString());
            } else if (schemeData.matches(C.PLAYREADY_UUID)) {
                uuids.add(C.PLAYREADY_UUID.toString());
            }
        }
    }

    public static List<String> getSupportedDrmTypesFromMpd(String mpdUrl, String mpd) {
        Set<String> drmTypes = new HashSet<>();
        DashManifest dashManifest = parseDashManifest(mpdUrl, mpd);
        if (dashManifest != null) {
            traversePeriodsForDrmTypes(dashManifest, drmTypes);
        }
        return new ArrayList<>(drmTypes);
    }

    private static void traversePeriodsForDrmTypes(DashManifest dashManifest, Set<String> drmTypes) {
        for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
            traverseAdaptationSetsForDrmTypes(dashManifest.getPeriod(i), drmTypes);
        }
    }

    private static void traverseAdaptationSetsForDrmTypes(Period p, Set<String> drmTypes) {
        for (AdaptationSet a : p.adaptationSets) {
            if (a.type == C.TRACK_TYPE_VIDEO) {
                traverseRepresentationsForDrmTypes(a, drmTypes);
            }
        }
    }

    private static void traverseRepresentationsForDrmTypes(AdaptationSet a, Set<String> drmTypes) {
        for (Representation r : a.representations) {
            if (r.format != null && r.format.drmInitData != null) {
                traverseSchemeDataForDrmTypes(r, drmTypes);
            }
        }
    }

    /**
     * Maps Widevine and PlayReady entries to their key system names. For example, video
     * representations carrying both give a two-entry list, and any other scheme is left out.
     */
    private static void traverseSchemeDataForDrmTypes(Representation r, Set<String> drmTypes) {
        for (int i = 0; i < r.format.drmInitData.schemeDataCount; i++) {
            DrmInitData.SchemeData schemeData = r.format.drmInitData.get(i);
            if (schemeData.matches(C.WIDEVINE_UUID)) {
                drmTypes.add("com.widevine.alpha");
            } else if (schemeData.matches(C.PLAYREADY_UUID)) {
                drmTypes.add("com.microsoft.playready");
            }
        }
    }

    /**
     * Used below API 24; it runs fetchFileFromUrl in the background and calls the listener from
     * that thread.
     */
    private class FetchFileTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {
            String urlStr = strings[0];
            String mpd = "";
            try {
                mpd = fetchFileFromUrl(urlStr);
            } catch (Exception e) {
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(MpdParser.this, e);
                }
                return null;
            }
            // If the task was cancelled after a successful fetch, mMpd is not updated and the
            // listener gets onFail instead.
            if (!isCancelled()) {
                mMpd = mpd;
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onSuccess(MpdParser.this);
                }
            } else {
                if (mMpdDownloadListener != null) {
                    mMpdDownloadListener.onFail(MpdParser.this,
                            new IllegalStateException("Text Fetch cancelled"));
                }
            }
            return null;
        }
    }

    /**
     * Callbacks run on the thread that built the parser (API 24 and up) or on the AsyncTask worker
     * thread (below), so implementations cannot rely on being on the main thread.
     */
    public interface MpdDownloadListener {
        void onSuccess(MpdParser mpdParser);
        void onFail(MpdParser mpdParser, Throwable throwable);
    }
}
