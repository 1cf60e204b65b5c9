package dorsafen.otv.sdk.offline;

import android.content.Context;

import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.impl.DownloadManagerImpl;

/**
 * Public facade over one DownloadManagerImpl. Every method forwards its arguments and returns the
 * result unchanged, with no checks of its own.
 */
public class OTVDownloadManager {

    private final DownloadManagerImpl mDlManagerImpl;

    public OTVDownloadManager(Context c) {
        // Uses the instance returned by DownloadManagerImpl.gGetInstance for this context rather
        // than constructing a new one.
        mDlManagerImpl = DownloadManagerImpl.gGetInstance(c);
    }

    public OTVDownloadManager(DownloadManagerImpl dlm) {
        // Keeps the given implementation as is. No null check is made, so a null one fails with
        // NullPointerException on the first call.
        mDlManagerImpl = dlm;
    }

    /**
     * @brief Register a download listener
     * @param dl the download listener
     * @return true if successful
     */
    public boolean registerDownloadStateListener(OTVDownloadListener dl) {
        return mDlManagerImpl.registerDownloadStateListener(dl);
    }

    /**
     * @brief Unregister a download listener
     * @param dl the download listener
     * @return true if successful
     */
    public boolean unregisterDownloadStateListener(OTVDownloadListener dl) {
        return mDlManagerImpl.unregisterDownloadStateListener(dl);
    }

    /**
     * @brief Set the root directory where the downloaded files will be saved.
     * @param rootPath Path to the root directory
     * @return true if successful
     */
    public boolean setStorage(String rootPath) {
        return mDlManagerImpl.setStorage(rootPath);
    }

    /**
     * @brief Gets the current root storage of the download directory.
     * @return the root directory
     */
    public String getStorage() {
        return mDlManagerImpl.getStorage();
    }

    /**
     * @brief Register a download without a MediaDrm callback
     * @param mpdURL the url of the stream to be downloaded
     * @return UUID for the registered download
     */
    public String registerDownload(String mpdURL) {
        // The null callback selects the two-argument overload, so this path also ends with
        // content type -1.
        return registerDownload(mpdURL, null);
    }

    /**
     * @brief Register a download
     * @param mpdURL the url of the stream to be downloaded
     * @param callback MediaDrm callback instance if the stream is protected
     * @param maxBitrate Maximum requested bitrate for download, applied only when it is given
     *                   again to startDownload
     * @return UUID for the registered download
     */
    public String registerDownload(String mpdURL, OTVMediaDrmCallback callback, int maxBitrate) {
        // The implementation's third argument is the content type (-1: told from the URL); the
        // bitrate cap is given to startDownload.
        return mDlManagerImpl.registerDownload(mpdURL, callback, -1);
    }

    /**
     * @brief Register a download with no bitrate limit (-1)
     * @param mpdURL the url of the stream to be downloaded
     * @param callback MediaDrm callback instance if the stream is protected
     * @return UUID for the registered download
     */
    public String registerDownload(String mpdURL, OTVMediaDrmCallback callback) {
        return mDlManagerImpl.registerDownload(mpdURL, callback, -1);
    }

    /**
     * @return All registered download items
     */
    public OTVDownloadItem[] getDownloadItems() {
        return mDlManagerImpl.getDownloadItems();
    }

    /**
     * @param uuid The download item's id
     * @return The registered download item with matching id
     */
    public OTVDownloadItem getDownloadByUUID(String uuid) {
        return mDlManagerImpl.getDownloadByUUID(uuid);
    }

    /**
     * @brief Remove download with the specified UUID.
     * @param uuid id of the download item
     * @return False if unable to remove the download item, true otherwise
     */
    public boolean removeDownload(String uuid) {
        return mDlManagerImpl.removeDownload(uuid);
    }

    /**
     * Start the download
     * @param uuid of the download item
     * @param maxBitrate Maximum requested bitrate for download (-1: no limit)
     */
    public boolean startDownload(String uuid, int maxBitrate) {
        // maxBitrate is forwarded without validation. The accepted values are decided by the
        // implementation this call goes to.
        return mDlManagerImpl.startDownload(uuid, maxBitrate);
    }

    /**
     * @brief Pause a currently started download process.
     * @param uuid id of the download item
     * @return false if unable to pause the download, true otherwise
     */
    public boolean pauseDownload(String uuid) {
        return mDlManagerImpl.pauseDownload(uuid);
    }

    /**
     * @brief Resume a paused download process.
     * @param uuid id of the download item
     * @return false if unable to resume, true otherwise
     */
    public boolean resumeDownload(String uuid) {
        return mDlManagerImpl.resumeDownload(uuid);
    }

    /**
     * @brief Add private application metadata
     * @param key Metadata key
     * @param value Metadata value
     */
    public void setPrivateMetadata(String key, String value) {
        // Nothing is returned, so a caller cannot tell from here whether the key was stored.
        mDlManagerImpl.setPrivateMetadata(key, value);
    }

    /**
     * @brief Get private application metadata
     * @param key Metadata key
     * @return Metadata value
     */
    public String getPrivateMetadata(String key) {
        return mDlManagerImpl.getPrivateMetadata(key);
    }

    /**
     * @brief Renew the license of a download item
     * @param uuid id of the download item to renew the license for
     * @param callback the drm callback instance
     */
    public boolean renewLicense(String uuid, OTVMediaDrmCallback callback) {
        return mDlManagerImpl.renewLicense(uuid, callback);
    }

}
