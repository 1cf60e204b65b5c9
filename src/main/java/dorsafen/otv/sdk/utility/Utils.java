/*
 * Static helpers for the player SDK: they map ExoPlayer track types, codecs, role flags, playback
 * states and I/O exceptions to the SDK's own integer codes and strings, and turn stream-key lists
 * to text and back. They also classify the active network connection, report free storage, delete
 * directory trees and detect test environments. Most methods are stateless. The only shared state
 * is the cached unit-test flag. getNetworkClass relies on the two private network helpers and
 * interprets the mobile subtype only after getNetworkType reports a mobile connection.
 */
package dorsafen.otv.sdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.StatFs;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.OTVLog;

public final class Utils {
    private static final String TAG = "Utils";
    /**
     * Private network codes, used only inside this class to pass results from getNetworkType to
     * getNetworkClass.
     */
    private static final int NETWORK_NONE = -1;
    private static final int NETWORK_MOBILE = 0;
    private static final int NETWORK_WIFI = 1;
    /**
     * Null until isUTTest first runs, then holds the cached lookup result for the life of the
     * process.
     */
    private static Boolean isUnitTest;

    /**
     * Private so the class cannot be instantiated.
     */
    private Utils() {
        // à cacher
    }

    // OTV track types: 0 unknown, 1 video, 2 audio, 3 subtitle
    public static int convertTrackType(int trackType) {
        // Any ExoPlayer type not listed below, such as metadata, is logged as a warning and stays
        // 0.
        int newType = 0;
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                OTVLog.i(TAG, "AUDIO");
                newType = 2;
                break;

            case C.TRACK_TYPE_VIDEO:
                OTVLog.i(TAG, "Video");
                newType = 1;
                break;

            case C.TRACK_TYPE_TEXT:
                newType = 3;
                OTVLog.i(TAG, "SUBTITLE");
                break;

            default:
                OTVLog.w(TAG, "convert ExoPlayer track_type " + trackType + " to OTV track_type UNKNOWN");
                break;
        }
        return newType;
    }

    public static int convertTrackEncodeType(Format format) {
        // Codecs are checked first. An avc or mp4a prefix leaves 0, which lets the MIME check
        // below run. A wvtt or stpp prefix sets a nonzero value and skips that check.
        int retType = 0;
        if (format.codecs != null) {
            String codecName = format.codecs.toLowerCase();
            if (codecName.startsWith("avc") || codecName.startsWith("mp4a")) {
                retType = 0;
            } else if (codecName.startsWith("wvtt")) {
                retType = 4;
            } else if (codecName.startsWith("stpp")) {
                retType = 6;
            }

        }

        // Runs only when the codec string was missing or gave 0. For example, codecs "avc1.64001f"
        // with MIME TEXT_VTT ends at 4, while codecs "stpp" keeps 6 whatever the MIME is.
        if (format.sampleMimeType != null && retType == 0) {
            String codecName = format.sampleMimeType;
            if (codecName.equals(MimeTypes.APPLICATION_CEA608)) {
                retType = 1;
            } else if (codecName.equals(MimeTypes.APPLICATION_CEA708)) {
                retType = 2;
            } else if (codecName.equals(MimeTypes.APPLICATION_SUBRIP)) {
                retType = 5;
            } else if (codecName.equals(MimeTypes.APPLICATION_ID3)) {
                retType = 3;
            } else if (codecName.equals(MimeTypes.TEXT_VTT)) {
                retType = 4;
            }
        }
        return retType;
    }

    public static String translateRoleFlags(int roleFlags) {
        // Flags are tested in a fixed order, so the output order never varies. A value with none
        // of these bits set gives an empty string.
        List<String> roles = new ArrayList<>();
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            roles.add("public.accessibility.describes-video");
        }
        if ((roleFlags & C.ROLE_FLAG_TRANSCRIBES_DIALOG) != 0) {
            roles.add("public.accessibility.transcribes-spoken-dialog");
        }
        if ((roleFlags & C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND) != 0) {
            roles.add("public.accessibility.describes-music-and-sound");
        }
        if ((roleFlags & C.ROLE_FLAG_EASY_TO_READ) != 0) {
            roles.add("public.easy-to-read");
        }
        return TextUtils.join(",", roles);
    }

    public static boolean isTrackEnabled(TrackSelection trackSelection, TrackGroup trackGroup, int trackIndex) {
        // Matches only when the selection refers to this exact group instance and contains the
        // track. A null selection means nothing is enabled.
        return trackSelection != null
            && trackSelection.getTrackGroup() == trackGroup
            && trackSelection.indexOf(trackIndex) != C.INDEX_UNSET;
    }

    public static boolean isTrackSupported(MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
                                           int rendererIndex, int trackGroupIndex, int trackIndex) {
        // Only FORMAT_HANDLED counts. Formats that exceed device capabilities, or are unsupported
        // in some other way, return false.
        return mappedTrackInfo.getTrackSupport(rendererIndex, trackGroupIndex, trackIndex)
            == C.FORMAT_HANDLED;
    }

    public static String encodeStreamKeys(List<StreamKey> keys) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each key is written as period.group.track followed by a comma. For example, keys (0,1,2)
        // and (0,3,0) give "0.1.2,0.3.0" once the trailing comma is removed.
        for (int i = 0; i < keys.size(); i++) {
            StreamKey streamKey = keys.get(i);
            stringBuilder
                .append(streamKey.periodIndex)
                .append('.')
                .append(streamKey.groupIndex)
                .append('.')
                .append(streamKey.trackIndex)
                .append(',');
        }
        // Removes the final comma. An empty list leaves the builder empty and returns "".
        if (stringBuilder.length() > 0) {
            stringBuilder.setLength(stringBuilder.length() - 1);
        }
        return stringBuilder.toString();
    }

    public static List<StreamKey> decodeStreamKeys(String encodedStreamKeys) {
        List<StreamKey> streamKeys = new ArrayList<>();
        // The empty string written for an empty list decodes back to an empty list. A null
        // argument throws NullPointerException here.
        if (encodedStreamKeys.isEmpty()) {
            return streamKeys;
        }
        String[] streamKeyStrings = Util.split(encodedStreamKeys, ",");
        for (String streamKeyString : streamKeyStrings) {
            // Util.split takes a regular expression, so the dot is escaped to split on a literal
            // period.
            String[] streamKeyIndices = Util.split(streamKeyString, "\\.");
            // Any entry without exactly three parts throws IllegalStateException, and a
            // non-numeric part throws NumberFormatException from parseInt. Either way, no partial
            // list is returned.
            Assertions.checkState(streamKeyIndices.length == 3);
            streamKeys.add(
                new StreamKey(
                    Integer.parseInt(streamKeyIndices[0]),
                    Integer.parseInt(streamKeyIndices[1]),
                    Integer.parseInt(streamKeyIndices[2])));
        }
        return streamKeys;
    }

    public static boolean isUTTest() {
        // The class lookup runs once. Later calls return the cached answer.
        if (isUnitTest == null) {
            isUnitTest = false;
            try {
                Class.forName("dorsafen.otv.sdk.OTVMediaPlayerTest");
                isUnitTest = true;
            } catch (ClassNotFoundException ignored) {
                // not a unit test environment
            }
        }
        return isUnitTest;
    }

    public static boolean isCITest() {
        boolean ret = false;
        // Unlike isUTTest, this looks up the class again on every call.
        try {
            Class.forName("dorsafen.otv.testapp.OTVVideoViewBaseActivity");
            ret = true;
        } catch (ClassNotFoundException ignored) {
            // not a CI test environment
        }
        return ret;
    }

    public static Pair<Integer, Integer> createPair(int first, int second) {
        return new Pair<>(Integer.valueOf(first), Integer.valueOf(second));
    }

    public static void deleteFolder(File file) {
        // Children are deleted depth first before the directory itself, because File.delete fails
        // on a non-empty directory. listFiles returns null on an I/O error, so those children are
        // skipped.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFolder(child);
                }
            }
        }

        // A failed delete is only logged. The caller gets no signal, and any remaining children
        // leave their parent in place.
        if (!file.delete()) {
            OTVLog.w(TAG, "Delete file failed: " + file.getPath());
        }
    }

    public static long getBytesAvailable(String cachePath) {
        long bytesAvailable = 0L;
        try {
            // StatFs throws IllegalArgumentException for a path it cannot stat. The result is then
            // 0, the same value as a full volume.
            final StatFs statFs = new StatFs(cachePath);
            bytesAvailable = statFs.getAvailableBytes();
        } catch (IllegalArgumentException e) {
            OTVLog.e(TAG, e.getMessage());
        }
        return bytesAvailable;
    }

    // Parse the exception and return the error type and information
    public static ExceptionContent parseException(IOException exception) {
        // This must come before the HttpDataSourceException branch, because
        // InvalidResponseCodeException is a subclass of it and would otherwise map to 3.
        if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
            HttpDataSource.InvalidResponseCodeException responseCodeException =
                (HttpDataSource.InvalidResponseCodeException) exception;
            return new ExceptionContent(1,
                responseCodeException.responseCode, responseCodeException.responseMessage);
        } else if (exception instanceof ParserException) {
            return new ExceptionContent(2);
        } else if (exception instanceof HttpDataSource.HttpDataSourceException) {
            return new ExceptionContent(3);
        } else if (exception instanceof CacheDataSink.CacheDataSinkException) {
            // A disk-full error sits two causes deep: the sink exception wraps an IOException,
            // which wraps an ErrnoException. Only ENOSPC gives 4. Any other cache-sink failure
            // falls through to 0.
            if (exception.getCause() instanceof IOException) {
                Throwable throwable = exception.getCause().getCause();
                if (throwable instanceof ErrnoException) {
                    ErrnoException errnoException = (ErrnoException) throwable;
                    if (errnoException.errno == OsConstants.ENOSPC)
                        return new ExceptionContent(4);
                }
            }
        } else if (exception instanceof DownloadHelper.LiveContentUnsupportedException) {
            return new ExceptionContent(5);
        }

        // Exceptions that match no branch, including non-ENOSPC cache-sink errors, are reported as
        // type 0.
        return new ExceptionContent(0);
    }

    public static String getNetworkClass(Context context) {
        String networkClass = "?";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        int networkType = Utils.getNetworkType(context, cm);
        // "-" covers no connection and any transport that is neither Wi-Fi nor mobile. "?" is left
        // only for mobile subtypes not listed below, such as NETWORK_TYPE_UNKNOWN when the
        // phone-state permission is missing.
        if (networkType == NETWORK_NONE) networkClass = "-";
        else if (networkType == NETWORK_WIFI) networkClass = "WIFI";
        else if (networkType == NETWORK_MOBILE) {
            switch (Utils.getMobileNetworkType(context, cm)) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkClass = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkClass = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkClass = "4G";
                    break;
            }
        }
        return networkClass;
    }

    /**
     * Returns the network type as defined in ConnectivityManager (returns NETWORK_NONE, NETWORK_MOBILE or NETWORK_WIFI).
     *
     * @param context the current context
     * @param cm      a connectivity manager
     * @return an int defining the network type (NETWORK_NONE, NETWORK_MOBILE or NETWORK_WIFI)
     */
    private static int getNetworkType(Context context, ConnectivityManager cm) {
        int networkType = Utils.NETWORK_NONE;
        // From Android Q, transport capabilities replace the deprecated NetworkInfo. A null
        // capabilities object, meaning no active network, counts as none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network net = cm.getActiveNetwork();
            NetworkCapabilities cap = cm.getNetworkCapabilities(net);
            if (cap == null) return networkType;
            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transports
            // counts as Wi-Fi.
            if (cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return Utils.NETWORK_WIFI;
            } else if (cap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return Utils.NETWORK_MOBILE;
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Before Q, a network that exists but is still connecting is treated as no network.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                return networkType;
            }
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                networkType = Utils.NETWORK_WIFI;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                networkType = Utils.NETWORK_MOBILE;
            }
        }
        return networkType;
    }

    /**
     * Get the mobile network subtype
     *
     * @param context the current context
     * @param cm      a connectivity manager
     * @return the mobile network subtype as defined in TelephonyManager
     */
    private static int getMobileNetworkType(Context context, ConnectivityManager cm) {
        int networkSubType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getDataNetworkType needs READ_PHONE_STATE. Without that permission the subtype stays
            // NETWORK_TYPE_UNKNOWN, which getNetworkClass reports as "?".
            if (DevicePermissions.isReadPhoneStatePermissionGranted(context)) {
                TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                networkSubType = tel.getDataNetworkType();
            }
        } else {
            // Called only after getNetworkType has found a connected mobile network, so an active
            // NetworkInfo is expected here.
            networkSubType = cm.getActiveNetworkInfo().getSubtype();
        }
        return networkSubType;
    }

    public static boolean isRunInMainThread() {
        // Looper.myLooper returns null on a thread without a looper, so such threads compare
        // unequal and give false.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static String playbackStateString(int playbackState) {
        switch (playbackState) {
            case Player.STATE_IDLE:
                return "Idle";
            case Player.STATE_BUFFERING:
                return "Buffering";
            case Player.STATE_READY:
                return "Ready";
            case Player.STATE_ENDED:
                return "Ended";
            default:
                // Any value outside the four ExoPlayer Player states is reported as "Unknown".
                return "Unknown";
        }
    }
}
