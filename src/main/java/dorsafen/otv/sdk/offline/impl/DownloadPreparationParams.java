package dorsafen.otv.sdk.offline.impl;

import java.util.concurrent.Semaphore;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadItem;

/**
 * What a prepare or licence renewal message carries to the download thread. For a renewal, the
 * thread writes the result and then releases the semaphore the caller waits on.
 */
class DownloadPreparationParams {
    final OTVDownloadItem downloadItem;
    final OTVMediaDrmCallback mediaDrmCallback;
    volatile boolean mResult = false;
    volatile Semaphore mSemaphore = null;

    DownloadPreparationParams(OTVDownloadItem downloadItem, OTVMediaDrmCallback mediaDrmCallback) {
        this.downloadItem = downloadItem;
        this.mediaDrmCallback = mediaDrmCallback;
    }
}
