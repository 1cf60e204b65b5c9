/*
 * Runs one segment download on a worker thread and feeds its outcome back to the owning download
 * item. run() calls the Downloader with this object as its progress listener, so each progress
 * report is forwarded to the item from this thread. A normal return is reported as completion
 * unless cancelDownload() was called. An interrupt or cancellation sets the item to paused, and an
 * IOException is passed to the item as a download error.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.Downloader;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.offline.OTVDownloadState;

/**
 * The aim of the class is to download the hls or dash segments.
 */
class DownloadThread extends Thread implements Downloader.ProgressListener {
    private static final String TAG = "DownloadThread";
    /**
     * Held weakly so this thread does not keep the item alive; both run() and onProgress re-read
     * it and do nothing further once it is gone.
     */
    private final WeakReference<DownloadItemImpl> mDownloadItemImp;
    private final Downloader mDownloader;
    /**
     * Volatile because it is set from another thread and read here after download returns; it only
     * suppresses the completion report and is never handed to the Downloader.
     */
    private volatile boolean mIsCancelled = false;


    /**
     * Create a thread object
     *
     * @param downloadItemImpl download item implementation.
     * @param downloader       hls or dash downloader.
     */
    public DownloadThread(DownloadItemImpl downloadItemImpl, Downloader downloader) {
        mDownloadItemImp = new WeakReference<>(downloadItemImpl);
        mDownloader = downloader;
    }

    /**
     * Internal method to cancel the ongoing download operation
     */
    public void cancelDownload(){
        mIsCancelled = true;
    }

    @Override
    public void run() {
        OTVLog.i(TAG, "Enter");

        DownloadItemImpl downloadItemImp = mDownloadItemImp.get();

        if (downloadItemImp == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        try {
            OTVLog.i(TAG, "Started downloading segments...");

            // Blocks until the segments are fetched or an exception ends it, and progress
            // callbacks arrive on this same thread in the meantime.
            mDownloader.download(this);

            if (!mIsCancelled) {
                OTVLog.i(TAG, "Finished downloading segments...");
                downloadItemImp.handleDownloadComplete();
            }
            OTVLog.i(TAG, "Leave");
        } catch (IOException ioException) {
            OTVLog.w(TAG, "IOException = " + ioException.getMessage());
            downloadItemImp.handleDownloadException(ioException);
            OTVLog.w(TAG, "Leave");
        } catch (InterruptedException interruptedException) {
            // Restore the interrupted status.
            Thread.currentThread().interrupt();
            // Update status to paused.
            downloadItemImp.updateState(OTVDownloadState.STATE_PAUSED);
            OTVLog.w(TAG, "Leave with interruptedException = " + interruptedException.getMessage());
        } catch (CancellationException cancellationException) {
            // Update status to paused.
            downloadItemImp.updateState(OTVDownloadState.STATE_PAUSED);
            OTVLog.w(TAG, "Leave (cancelled)");
        }
    }

    @Override
    public void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {
        OTVLog.d(TAG, "Enter");

        DownloadItemImpl downloadItemImp = mDownloadItemImp.get();

        if (downloadItemImp == null) {
            OTVLog.e(TAG, "Leave with the DownloadItemImpl object is invalid");
            return;
        }

        downloadItemImp.updateDownloadProgress(contentLength, bytesDownloaded, percentDownloaded);

        OTVLog.d(TAG, "Leave");
    }
}
