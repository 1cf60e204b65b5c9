/*
 * Forwards a DownloadHelper's prepare result to the DownloadItemImpl it was built for, either the
 * loaded manifest or the load failure, and then releases the helper.
 */
package dorsafen.otv.sdk.offline.impl;

import com.google.android.exoplayer2.offline.DownloadHelper;

import java.io.IOException;

import dorsafen.otv.sdk.OTVLog;

/**
 * Hands the result of a download's manifest loading to its DownloadItemImpl.
 */
class DownloadHelperCallback implements DownloadHelper.Callback {
    private static final String TAG = "DownloadHelperCallback";

    private final DownloadItemImpl mDownloadItemImpl;

    DownloadHelperCallback(DownloadItemImpl downloadItemImpl) {
        mDownloadItemImpl = downloadItemImpl;
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
        OTVLog.i(TAG, "Manifest loaded for " + mDownloadItemImpl.getDlItem().getUUID());
        mDownloadItemImpl.handlePreparedEvent(helper);
        // The helper is released only after handlePreparedEvent has finished reading its manifest.
        helper.release();
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        OTVLog.e(TAG, "Manifest loading failed: " + e.getMessage());
        mDownloadItemImpl.handleDownloadException(e);
        // The helper is released on failure too, so no prepare path keeps it open.
        helper.release();
    }
}
