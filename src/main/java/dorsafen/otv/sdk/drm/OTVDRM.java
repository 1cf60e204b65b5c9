package dorsafen.otv.sdk.drm;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;

/**
 * Provides functionality for retrieving DRM information.
 *
 *
 * <p> Use {@link OTVDRM#getOTVDrmInfo(String, String, String)} to select a
 * {@link OTVDrmInfo} for a specific DRM.
 *
 * <p>Currently, support for Widevine MediaDRM(com.widevine.alpha) and Playready
 * MediaDRM(com.microsoft.playready) is present.
 *
 * @see OTVDrmInfo
 */
public class OTVDRM {
    private static final String TAG = "OTVDRM";

    /**
     * UUID identifying the Connect DRM system.
     */
    public static final UUID CONNECT_UUID     = new UUID(-5930083867628189075L, -7670962396607644779L);

    /**
     * Key system identifier for the Widevine DRM scheme.
     */
    public static final String WIDEVINE_KS    = "com.widevine.alpha";

    /**
     * Key system identifier for the PlayReady DRM scheme.
     */
    public static final String PLAYREADY_KS   = "com.microsoft.playready";

    /**
     * Indicator for video media type.
     */
    public static final String MEDIA_TYPE_VIDEO = "video";

    /**
     * Indicator for audio media type.
     */
    public static final String MEDIA_TYPE_AUDIO = "audio";

    /**
     * MediaDrm property read for each key system; its string value is mapped through
     * OTVDrmSecurityLevel.fromValue.
     */
    private static final String SECURITY_LEVEL = "securityLevel";

    /**
     * Prevent instantiation.
     */
    private OTVDRM() { }

    /**
     * Query all of the available {@link OTVDrmInfo} instances for the supported DRM key systems.
     *
     * This method queries all the DRM key systems for supported security level {@code L1},
     * {@code L2} and {@code L3}.
     *
     * @return Array of {@link OTVDrmInfo} containing key system and security level.
     */
    public static OTVDrmInfo[] getOTVDrmInfo() {
        OTVLog.d(TAG, "Enter");
        List<OTVDrmInfo> supportedDrmsList = getOTVDrmInfoForAllKeySystems();
        List<OTVDrmInfo> resultList = new ArrayList<OTVDrmInfo>(supportedDrmsList);

        OTVLog.d(TAG, "Leave");
        return resultList.toArray(new OTVDrmInfo[0]);
    }

    /**
     * Queries Widevine first, then PlayReady, so results keep that order. A key system that cannot
     * be opened or reports no level is left out, so the list may be empty.
     */
    private static List<OTVDrmInfo> getOTVDrmInfoForAllKeySystems() {
        List<OTVDrmInfo> supportedDrmsList = new ArrayList<OTVDrmInfo>();
        // WIDEVINE
        OTVDrmInfo otvDrmInfo = queryDrmInfo(WIDEVINE_KS);
        if (otvDrmInfo != null) {
            supportedDrmsList.add(otvDrmInfo);
        }

        // PLAYREADY
        otvDrmInfo = queryDrmInfo(PLAYREADY_KS);
        if (otvDrmInfo != null) {
            supportedDrmsList.add(otvDrmInfo);
        }
        return supportedDrmsList;
    }

    /**
     * Query all of the available {@link OTVDrmInfo} instances that match a required criterion set.
     *
     * This method queries the supported codecs of the device against the required criterion set
     * and return the applicable list of {@code OTVDrmInfo}.
     *
     * Following input parameters are mandatory for the proper working of this API:-
     *
     * @param drmName name of the DRM system.
     * @param mediaType content media type: either {@code video} or {@code audio}.
     * @param contentType MIME type of the content and required codecs.
     *
     * @return Array of {@link OTVDrmInfo} matching the criterion set provided.
     */
    public static OTVDrmInfo[] getOTVDrmInfo(String drmName, String mediaType, String contentType) {
        OTVLog.d(TAG, "Enter - DRM Name: \"" + drmName + "\"" +
                ", Media Type: \"" + mediaType + "\"" +
                ", Content Type: \"" + contentType + "\"");

        // This check only logs and never stops the query. contentType must not be null, because it
        // is lowercased.
        logIfInvalidMimeType(contentType);

        List<OTVDrmInfo> resultList = new ArrayList<OTVDrmInfo>();

        //retrieve list of DRM info based on the Key System identifier provided
        List<OTVDrmInfo> otvDrmInfoList = getOtvDrmInfosForKeySystem(drmName);

        try {
            for (OTVDrmInfo otvDrmInfoElem : otvDrmInfoList) {
                // A null codec (none given, or more than one) yields no media MIME type, so that
                // key system adds nothing.
                String codec = getCodec(contentType);
                String mediaMimeType = MimeTypes.getMediaMimeType(codec);
                if (mediaMimeType != null) {
                    Format format = new Format.Builder()
                            .setSampleMimeType(mediaMimeType)
                            .setCodecs(codec)
                            .build();
                    // Only secure, non-tunneling decoders are listed, ordered with those that
                    // support the format first.
                    List<MediaCodecInfo> codecInfoList = MediaCodecUtil.getDecoderInfosSortedByFormatSupport(
                            MediaCodecUtil.getDecoderInfos(mediaMimeType, true, false), format);

                    List<OTVDrmInfo> tmpResultList = new ArrayList<OTVDrmInfo>();
                    // Decoders are sorted by support, so stop at the first one that cannot handle the format
                    Iterator<MediaCodecInfo> iterator = codecInfoList.iterator();
                    // One entry is added per supporting decoder, so identical entries repeat. For
                    // example, two decoders that support the format give two equal entries for the
                    // same key system.
                    while (iterator.hasNext() && iterator.next().isFormatSupported(format)) {
                        tmpResultList.add(new OTVDrmInfo(otvDrmInfoElem.name(),
                                otvDrmInfoElem.securityLevel(), contentType));
                    }
                    resultList.addAll(tmpResultList);
                }
            }
        }catch (MediaCodecUtil.DecoderQueryException e) {
            OTVLog.w(TAG, "Failed to get decoder info - " + e.getMessage());
        }

        OTVLog.d(TAG, "Leave - " + resultList.size() + " result(s)");
        return resultList.toArray(new OTVDrmInfo[0]);
    }

    /**
     * Strips the codec part before checking, e.g. "Video/MP4;codecs=avc1.4d401f" becomes
     * "video/mp4". Only the exact ";codecs=" form is stripped, so "; codecs=" with a space stays
     * in.
     */
    private static void logIfInvalidMimeType(String contentType) {
        contentType = contentType.toLowerCase();
        contentType = contentType.split(";codecs=")[0];

        if(!MimeTypes.isVideo(contentType) && (!MimeTypes.isAudio(contentType))) {
            OTVLog.d(TAG,"Invalid MIME type (" + contentType + ") - Expected video or audio.");
        }
    }

    /**
     * Returns the codec only when exactly one is listed, otherwise null. For example,
     * "video/mp4;codecs=avc1.4D401F" gives "avc1.4d401f", and "...;codecs=avc1,mp4a.40.2" gives
     * null. The codec is lowercased with the rest.
     */
    private static String getCodec(String contentType) {
        String codec = null;
        contentType = contentType.toLowerCase();
        String[] splitCodecs = contentType.split(";codecs=");
        // Zero or more than one ";codecs=" occurrence both count as no codec.
        if(splitCodecs.length == 2) {

            String[] codecs = Util.splitCodecs(splitCodecs[1]);
            if(codecs.length == 1) {
                codec = codecs[0];
            } else if (codecs.length > 1) {
                OTVLog.d(TAG,"Too many codecs, only one should be provided");
            }
        } else {
            OTVLog.d(TAG, "No codec found");
        }
        return codec;
    }

    private static List<OTVDrmInfo> getOtvDrmInfosForKeySystem(String drmName) {
        List<OTVDrmInfo> otvDrmInfoList = new ArrayList<OTVDrmInfo>();
        if(drmName.isEmpty()) {
            otvDrmInfoList.addAll(getOTVDrmInfoForAllKeySystems());
        }
        else {
            OTVDrmInfo otvDrmInfo = queryDrmInfo(drmName);
            if(otvDrmInfo != null) {
                otvDrmInfoList.add(otvDrmInfo);
            }
        }
        return otvDrmInfoList;
    }

    /**
     * Returns null only for an empty level string. A non-empty but unrecognised level still yields
     * an entry with OTVDRMSL_UNKNOWN.
     */
    private static OTVDrmInfo queryDrmInfo(String keySystem) {
        OTVDrmInfo otvDrmInfo = null;
        String secLevel = getSecurityLevel(keySystem);
        if(!secLevel.isEmpty()) {
            otvDrmInfo = new OTVDrmInfo(keySystem, OTVDrmSecurityLevel.fromValue(secLevel));
        }
        return otvDrmInfo;
    }

    /**
     * Opens a MediaDrm for each query and always frees it in finally. Returns "" if the scheme is
     * unsupported or the property read fails.
     */
    private static String getSecurityLevel(String keySystem) {
        String secLevel = "";
        MediaDrm mediaDrm = MediaDrmFactory.createMediaDrm(keySystem);
        if (mediaDrm != null) {
            try {
                secLevel = mediaDrm.getPropertyString(SECURITY_LEVEL);
            } catch(MediaDrm.MediaDrmStateException e) {
                OTVLog.e(TAG,"Failed to retrieve security level for " + keySystem + " - " + e.getMessage());
            } finally {
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    // MediaDrm#close is only used from API 28
                    mediaDrm.close();
                } else {
                    mediaDrm.release();
                }
            }
        }
        return secLevel;
    }

    static class MediaDrmFactory {

        private MediaDrmFactory() {
        }

        /**
         * Only the Widevine and PlayReady key systems are recognised, by exact, case-sensitive
         * match. Any other name, including Connect, returns null without creating a MediaDrm.
         */
        static MediaDrm createMediaDrm(String keySystem) {
            MediaDrm mediaDrm = null;
            try {
                if (keySystem.equals(WIDEVINE_KS)) {
                    mediaDrm = new MediaDrm(C.WIDEVINE_UUID);
                } else if (keySystem.equals(PLAYREADY_KS)) {
                    mediaDrm = new MediaDrm(C.PLAYREADY_UUID);
                }
            } catch (UnsupportedSchemeException e) {
                OTVLog.w(TAG, "UnsupportedSchemeException " + e.getMessage());
            }
            return mediaDrm;
        }
    }
}
