/*
 * Fetches and releases offline Widevine licenses for DASH content through ExoPlayer's
 * OfflineLicenseHelper. Each license operation builds its own helper from the caller's DRM
 * callback, uses it once and releases it in a finally block. downloadLicense first loads the
 * format carrying DrmInitData from the DASH period, then requests a license for it and returns the
 * key set id, which removeLicense later takes to release that license. A statically injected
 * helper replaces the real one in every call, for tests.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;

import java.io.IOException;
import java.util.HashMap;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;

/**
 * To download and manage offline DRM-licenses from DRM-protected content.
 */

public class OfflineLicenseDownloader {
    final private static String TAG = "OfflineLicenseLoader";
    // Inject OfflineLicenseHelper for unit test
    private static OfflineLicenseHelper mInjectedOfflineLicenseHelper = null;

    // forbidden constructor
    private OfflineLicenseDownloader()
    {

    }

    /**
     * Returns a fresh Widevine helper built on the callback, or the injected helper when one is
     * set (that branch wins even if a callback is given), or null when there is neither; callers
     * release what they get.
     */
    public static OfflineLicenseHelper createOfflineLicenseHelper(OTVMediaDrmCallback drmCallback)
    {
        OTVLog.i(TAG, "Enter");

        // create OfflineLicenseHelper
        OfflineLicenseHelper offlineLicenseHelper = null;

        if(drmCallback != null && mInjectedOfflineLicenseHelper == null)
        {
            offlineLicenseHelper = new OfflineLicenseHelper(
                    new DefaultDrmSessionManager.Builder()
                            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setKeyRequestParameters(new HashMap<String, String>())
                            .build(drmCallback),
                    new DrmSessionEventListener.EventDispatcher());
        }
        // case Unit test
        else if(mInjectedOfflineLicenseHelper != null)
        {
            offlineLicenseHelper = mInjectedOfflineLicenseHelper;
        }
        else
        {
            OTVLog.w(TAG, "No OTVMediaDrmCallback available to acquire license");
        }

        OTVLog.i(TAG, "Leave");

        return offlineLicenseHelper;
    }

    /**
     * Loads the period's format over the network on each call, so it returns false both for clear
     * content and when that load fails with an IOException.
     */
    static boolean isAssetProtected(Period dashPeriod)
    {
        // A period should be protected or not
        Format format = getFormatWithDrmInitData(dashPeriod);
        return (format != null) && (format.drmInitData != null);
    }

    /**
     * Returns the key set id, or null when no DRM format could be loaded or no helper could be
     * made; DRM session failures propagate to the caller.
     */
    static byte[] downloadLicense(Period dashPeriod, OTVMediaDrmCallback callback) throws DrmSession.DrmSessionException
    {
        OTVLog.i(TAG, "Enter");

        byte[] keySetId = null;

        Format format = getFormatWithDrmInitData(dashPeriod);
        if (format != null)
        {
            keySetId = downloadLicense(format, callback);
        }
        else
        {
            OTVLog.i(TAG, "No DrmInitData found");
        }

        OTVLog.i(TAG, "Leave" + (keySetId != null? " - License acquired" : " - No license acquired"));

        return keySetId;
    }

    /**
     * An IOException is logged and swallowed, so null means either that no DrmInitData was found
     * or that the load failed.
     */
    private static Format getFormatWithDrmInitData(Period dashPeriod)
    {
        OTVLog.i(TAG, "Enter");

        // init with null by default
        Format format = null;
        try {
            format = DashUtil.loadFormatWithDrmInitData(
                    new DefaultHttpDataSourceFactory("d2g", null).createDataSource(),
                    dashPeriod);
        } catch (IOException e) {
            OTVLog.e(TAG, e.getMessage());
        }

        OTVLog.i(TAG, "Leave");

        return format;

    }

    private static byte[] downloadLicense(Format format, OTVMediaDrmCallback callback) throws DrmSession.DrmSessionException
    {
        OTVLog.i(TAG, "Enter");

        byte[] keySetId = null;

        OfflineLicenseHelper offlineLicenseHelper = createOfflineLicenseHelper(callback);

        if(offlineLicenseHelper != null)
        {
            try
            {
                keySetId = offlineLicenseHelper.downloadLicense(format);
                // The remaining durations are read twice from the same key set id just for
                // logging, and a failure there is also caught as a DRM session error.
                OTVLog.i(TAG, "licenseDurationRemainingSec  = " +
                        offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId).first +
                        ", playbackDurationRemainingSec = " +
                        offlineLicenseHelper.getLicenseDurationRemainingSec(keySetId).second);
            } catch (DrmSession.DrmSessionException e)
            {
                OTVLog.e(TAG, "downloadLicense failure with exception " +  e.getMessage());
                // Rethrown after logging so the caller can tell a failed request from the null
                // returned when no helper exists.
                throw e;

            }finally {
                // Runs on success and on failure; with an injected helper this releases that
                // shared instance on every call.
                offlineLicenseHelper.release();
            }
        }
        else
        {
            OTVLog.e(TAG, "creation of offlineLicenseHelper failure, Widevine not supported on device");
        }

        OTVLog.i(TAG, "Leave");

        return keySetId;
    }

    /**
     * Returns true only when releaseLicense did not throw; a DRM exception or a missing helper
     * both give false.
     */
    static boolean removeLicense(OTVMediaDrmCallback callback, byte[] keySetId)
    {
        OTVLog.i(TAG, "Enter");

        boolean released = false;

        OfflineLicenseHelper offlineLicenseHelper = createOfflineLicenseHelper(callback);

        if(offlineLicenseHelper != null)
        {
            try {
                offlineLicenseHelper.releaseLicense(keySetId);

                released = true;
            } catch (DrmSession.DrmSessionException e)
            {
                OTVLog.e(TAG, "release license failure with exception " +  e.getMessage());
            }finally {
                offlineLicenseHelper.release();
            }
        }
        else {
            OTVLog.e(TAG, "Creation of offlineLicenseHelper failure, Widevine not supported on device");
        }
        OTVLog.i(TAG, "Leave");

        return released;
    }

    /**
     * Static state: the helper applies to all later calls until injected again, and passing null
     * restores normal creation.
     */
    static void injectOfflineLicenseHelper(OfflineLicenseHelper offlineLicenseHelperMock) {
        mInjectedOfflineLicenseHelper = offlineLicenseHelperMock;
    }
}
