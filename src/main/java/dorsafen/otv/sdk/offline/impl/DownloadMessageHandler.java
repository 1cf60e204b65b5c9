/*
 * Runs each download operation for the manager on a background looper, dispatched by the message's
 * what code. For prepare and recover messages it builds a DASH or HLS downloader and adds it to
 * the list shared with the manager. Start, pause, resume, remove and license renewal look up a
 * downloader in that list by UUID. Messages are handled one at a time in posting order, so a start
 * posted after a prepare finds the downloader that prepare added. License renewal is the one
 * request a caller can wait on, through a semaphore this handler releases.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;

/**
 * A message handler to handle DownloadItemImpl operations on sub-thread.
 */
class DownloadMessageHandler extends Handler {

    private static final String TAG = "DownloadMessageHandler";

    public static final int MESSAGE_TO_PREPARE = 16;
    public static final int MESSAGE_TO_START_DOWNLOAD = 17;
    public static final int MESSAGE_TO_PAUSE_DOWNLOAD = 18;
    public static final int MESSAGE_TO_REMOVE_DOWNLOAD = 19;
    public static final int MESSAGE_TO_RECOVER_DOWNLOAD = 20;
    public static final int MESSAGE_TO_RESUME_DOWNLOAD = 21;
    public static final int MESSAGE_TO_RENEW_LICENSE = 22;

    /**
     * Upper bound, in seconds, on how long sendBlockingQueueMessage waits.
     */
    private static final int WAIT_SECONDS = 60;

    private final Context mContext;
    private final OTVDownloadListener mInternalListener;
    /**
     * Same list instance the manager holds; it is changed here only on the handler thread.
     */
    private final List<DownloadItemImpl> mStreamDownloaders;

    private static final String ERROR_STRING = "no valid streamDownloader, should not happen ...";

    /**
     * Constructor
     *
     * @param context Application context
     * @param looper Looper for a handler thread
     * @param internalListener Listener to notify downloader events to DownloadManagerImpl
     * @param downloaders Downloaders managed by this handler
     */
    public DownloadMessageHandler(Context context, Looper looper, OTVDownloadListener internalListener, List<DownloadItemImpl> downloaders) {
        super(looper);
        mContext = context;
        mInternalListener = internalListener;
        mStreamDownloaders = downloaders;
    }

    @Override
    public void handleMessage(final Message msg) {

        OTVLog.i(TAG, "Enter with msg.what = " + msg.what);

        // Unknown codes fall to the default branch and are ignored; each cast relies on the
        // manager attaching the matching object type.
        switch (msg.what) {
            default:
                break;
            case MESSAGE_TO_REMOVE_DOWNLOAD:
                handleRemoveDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case MESSAGE_TO_START_DOWNLOAD:
                handleStartDownloadMessage((OTVDownloadItem) msg.obj, msg);
                break;
            case MESSAGE_TO_PAUSE_DOWNLOAD:
                handlePauseDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case MESSAGE_TO_PREPARE:
                handlePrepareMessage((DownloadPreparationParams) msg.obj);
                break;
            case MESSAGE_TO_RECOVER_DOWNLOAD:
                handleRecoverDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case MESSAGE_TO_RESUME_DOWNLOAD:
                handleResumeDownloadMessage((OTVDownloadItem) msg.obj);
                break;
            case MESSAGE_TO_RENEW_LICENSE:
                handleDownloadLicenseMessage((DownloadPreparationParams) msg.obj);
                break;
        }

        OTVLog.i(TAG, "Leave");
    }

    /**
     * The semaphore starts with zero permits, and the handler releases it after the renewal. Only
     * MESSAGE_TO_RENEW_LICENSE gets it attached, so any other code would wait the full 60 seconds
     * and return false.
     */
    boolean sendBlockingQueueMessage(Message msg) {

        boolean result = false;

        final Semaphore semaphore = new Semaphore(0);

        if (msg.what == MESSAGE_TO_RENEW_LICENSE) {
            DownloadPreparationParams downParms = (DownloadPreparationParams) msg.obj;
            downParms.mSemaphore = semaphore;
        }

        sendMessage(msg);

        try {

            result = semaphore.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS);

        } catch (Exception e) {
            OTVLog.w(TAG, e.getMessage());
        }

        return result;
    }

    private void handleResumeDownloadMessage(OTVDownloadItem downloadItem) {

        DownloadItemImpl streamDownloader = getDownloaderByUUID(downloadItem.getUUID(), mStreamDownloaders);

        if (streamDownloader != null) {
            streamDownloader.resumeDownload();
        } else {
            OTVLog.i(TAG, ERROR_STRING);
        }
    }

    private void handleRecoverDownloadMessage(OTVDownloadItem downloadItem) {

        // Recovered downloaders get no DRM callback.
        DownloadItemImpl downloadItemImpl = createDownloadItemImpl(downloadItem, null);
        if (downloadItemImpl != null) {
            mStreamDownloaders.add(downloadItemImpl);
            downloadItemImpl.setupDownloadItemImp();
        } else {
            OTVLog.w(TAG, "Content type not supported");
        }
    }

    private void handleRemoveDownloadMessage(OTVDownloadItem downloadItem) {

        DownloadItemImpl streamDownloader = getDownloaderByUUID(downloadItem.getUUID(), mStreamDownloaders);

        if (streamDownloader != null) {
            // Once removed from the list, later messages for this UUID find no downloader and only
            // log.
            streamDownloader.removeDownload();
            mStreamDownloaders.remove(streamDownloader);
        } else {
            OTVLog.i(TAG, ERROR_STRING);
        }
    }

    private void handlePrepareMessage(DownloadPreparationParams downParms) {

        DownloadItemImpl downloadItemImpl = createDownloadItemImpl(downParms.downloadItem, downParms.mediaDrmCallback);
        if (downloadItemImpl != null) {
            mStreamDownloaders.add(downloadItemImpl);
            // Loading the manifest starts the preparation of a newly registered download.
            downloadItemImpl.loadManifest();
        } else {
            OTVLog.w(TAG, "Could not recover download");
        }
    }

    private void handleStartDownloadMessage(OTVDownloadItem downloadItem, Message msg) {

        DownloadItemImpl streamDownloader = getDownloaderByUUID(downloadItem.getUUID(), mStreamDownloaders);

        if (streamDownloader != null) {
            // arg2 carries the maximum bitrate set by startDownload.
            streamDownloader.startDownload(msg.arg2);
        } else {
            OTVLog.i(TAG, ERROR_STRING);
        }
    }

    private void handlePauseDownloadMessage(OTVDownloadItem downloadItem) {

        DownloadItemImpl streamDownloader = getDownloaderByUUID(downloadItem.getUUID(), mStreamDownloaders);

        if (streamDownloader != null) {
            streamDownloader.pauseDownload();
        } else {
            OTVLog.i(TAG, ERROR_STRING);
        }
    }

    private DownloadItemImpl getDownloaderByUUID(String uuid, List<DownloadItemImpl> downloaders) {

        for (DownloadItemImpl downloader : downloaders) {
            if (downloader.getDlItem().getUUID().equals(uuid)) {
                return downloader;
            }
        }

        return null;
    }

    /**
     * Content type 1 yields a DASH downloader and 0 an HLS one. Any other value returns null,
     * which the callers log and skip.
     */
    protected DownloadItemImpl createDownloadItemImpl(OTVDownloadItem downloadItem, OTVMediaDrmCallback mediaDrmCallback) {
        DownloadItemImpl result = null;

        // content type 1: DASH, 0: HLS
        if (downloadItem.getContentType() == 1) {
            result = new DashDownloadItemImpl(mContext, downloadItem, mediaDrmCallback, mInternalListener);
        } else if (downloadItem.getContentType() == 0) {
            result = new HlsDownloadItemImpl(mContext, downloadItem, mediaDrmCallback, mInternalListener);
        } else {
            OTVLog.w(TAG, "Create download item failed for content type " + downloadItem.getContentType());
        }

        return result;
    }

    private void handleDownloadLicenseMessage(DownloadPreparationParams downParms) {

        DownloadItemImpl streamDownloader = getDownloaderByUUID(downParms.downloadItem.getUUID(), mStreamDownloaders);

        if (streamDownloader != null) {
            // mResult stays unchanged when no downloader is found.
            downParms.mResult = streamDownloader.renewLicense(downParms.mediaDrmCallback);
        } else {
            OTVLog.i(TAG, ERROR_STRING);
        }

        // The semaphore is released whether or not a downloader was found, so a waiting caller
        // returns without timing out.
        if (downParms.mSemaphore != null) {
            downParms.mSemaphore.release();
        }
    }

}
