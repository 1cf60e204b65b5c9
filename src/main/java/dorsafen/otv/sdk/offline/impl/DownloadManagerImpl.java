/*
 * Tracks offline download items and hands download work to a background handler thread. The
 * constructor first prunes repository entries that have no stream keys. It then loads the
 * remaining items and posts one recover message per item, so the handler rebuilds a downloader for
 * each. The item list is shared with the internal listener, and the downloader list is shared with
 * the handler. Public methods check the UUID and, where needed, write permission and free space on
 * the calling thread, then post a message; only renewLicense waits for the handler's answer. At
 * least one listener must be registered before registerDownload accepts a URL.
 */
package dorsafen.otv.sdk.offline.impl;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.drm.OTVMediaDrmCallback;
import dorsafen.otv.sdk.offline.OTVDownloadError;
import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;
import dorsafen.otv.sdk.utility.DevicePermissions;
import dorsafen.otv.sdk.utility.QueryStreamTypeTask;
import dorsafen.otv.sdk.utility.Utils;

public class DownloadManagerImpl {

    private static final String TAG = "DownloadManagerImpl";
    private static final String ENTER_WITH_UUID = "Enter with xUUID = ";

    /**
     * Created lazily by gGetInstance and never reset in this class.
     */
    private static DownloadManagerImpl gDlManagerImplInstance = null;

    /**
     * Registration and removal lock this list itself; the same list is handed to the internal
     * listener.
     */
    private final List<OTVDownloadListener> mListeners = new ArrayList<>();
    /**
     * The same list instance is given to the handler, which adds and removes downloaders on its
     * own thread. Iteration here locks the list, as a synchronized wrapper requires for iteration.
     */
    private List<DownloadItemImpl> mStreamDownloaders = Collections.synchronizedList(new ArrayList<>());

    private final Context mContext;
    private final DownloadRepository mDBRepository;
    private final DownloadMessageHandler mDlHandler;
    /**
     * Loaded from the repository at construction and shared with the internal listener; every UUID
     * lookup in this class reads it.
     */
    private final List<OTVDownloadItem> mDlItems;


    private final OTVDownloadListener mInternalListener;
    private final HandlerThread mHandlerThread;

    /**
     * An empty value means the app's data directory is used; setStorage changes it only when the
     * write check passes.
     */
    private String mStoragePath = "";

    private DownloadManagerImpl(Context context) {

        OTVLog.i(TAG, "Enter");
        mContext = context;

        mDBRepository = new DownloadRepository(context);
        // Entries without stream keys are pruned before loading, so they are never recovered.
        mDBRepository.removeDownloadsWithoutStreamKeys();

        mDlItems = mDBRepository.getDownloadItems();

        mInternalListener = new DownloadListenerInnerImpl(mListeners, mDlItems);

        mHandlerThread = new HandlerThread("DownloadManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which returns null for a thread that is not
        // yet alive.
        mHandlerThread.start();
        mDlHandler = new DownloadMessageHandler(context, mHandlerThread.getLooper(), mInternalListener, mStreamDownloaders);

        // recover downloads from DB
        buildDownloadItemImpWithDownloadItem();

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Constructor with injected dependencies
     */
    DownloadManagerImpl(Context context, HandlerThread handlerThread, DownloadMessageHandler downloadMessageHandler,
                        DownloadRepository downloadRepository, ArrayList<OTVDownloadItem> dlItems,
                        ArrayList<DownloadItemImpl> streamDownloaders, DownloadListenerInnerImpl downloadListener) {

        // This constructor does not prune the database or start the thread, and posts no recover
        // messages; the listener list starts empty and the storage path is empty.
        mContext = context;
        mHandlerThread = handlerThread;
        mDlHandler = downloadMessageHandler;
        mDBRepository = downloadRepository;
        mDlItems = dlItems;
        mStreamDownloaders = streamDownloaders;
        mInternalListener = downloadListener;
    }
    /**
     * @param context A context
     * @return the singleton instance
     */
    public static DownloadManagerImpl gGetInstance(Context context) {
        // The context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (gDlManagerImplInstance == null) {
            gDlManagerImplInstance = new DownloadManagerImpl(context);
        }
        return gDlManagerImplInstance;
    }

    /**
     * Register a listener to be notified about the download state change
     * @param listener Used to notify applications about download state
     * @return true if the listener has been registered, false if not (invalid parameter etc.)
     */
    public boolean registerDownloadStateListener(OTVDownloadListener listener) {
        OTVLog.i(TAG, "Enter");

        if (listener == null) {
            OTVLog.e(TAG, "Leave with error: xListener is null");
            return false;
        }

        // A listener that is already registered is rejected with false rather than added a second
        // time.
        synchronized (mListeners) {
            if (mListeners.contains(listener)) {
                OTVLog.w(TAG, "Leave with warning: xListener is already registered");
                return false;
            } else {
                OTVLog.i(TAG, "Leave");
                return mListeners.add(listener);
            }
        }
    }

    /**
     * Unregister a {@link OTVDownloadListener}
     * @param listener {@link OTVDownloadListener} to unregister
     * @return true if the listener has been unregistered
     */
    public boolean unregisterDownloadStateListener(OTVDownloadListener listener) {

        if (listener == null) {
            OTVLog.e(TAG, "Error: xListener is null");
            return false;
        }

        synchronized (mListeners) {
            // Returns false when the listener was not registered.
            return mListeners.remove(listener);
        }
    }

    /**
     * Set the base path used for download.
     * This is optional, and by default the data folder of your app {@link android.content.pm.ApplicationInfo#dataDir}
     * is used.
     * @param path Absolute path to the folder that will be used to store download media.
     * @return true if the app has write permission on that folder, false if not
     */
    public boolean setStorage(String path) {
        // On failure the previous path stays in effect.
        boolean success = checkWritePermission(path);

        if (success) {
            mStoragePath = path;
        }

        return success;
    }

    /**
     * @return the base path used for download
     */
    public String getStorage() {
        return mStoragePath;
    }

    /**
     * Returns a new random UUID, or null on a malformed URL, no listeners, a denied custom storage
     * path or content type 2. Type -1 is resolved asynchronously. Other types are prepared on the
     * handler thread.
     */
    public String registerDownload(String url, OTVMediaDrmCallback mediaDrmCallback, int contentType) {
        OTVLog.i(TAG, "Enter with url = " + url);

        if (!isURLValid(url)) {
            OTVLog.w(TAG, "Leave fail with invalid url");
            return null;
        }

        if (!checkListeners()) {
            OTVLog.w(TAG, "Leave fail with listener not registered"); // download state listener must be registered first
            return null;
        }

        // A custom storage path is checked again here, while the default data directory is used
        // without a check.
        if (!mStoragePath.isEmpty() && !checkWritePermission(mStoragePath)) {
            OTVLog.w(TAG, "Leave fail with no write permission");
            return null;
        }

        String uuid = UUID.randomUUID().toString();
        OTVDownloadItem dlItem = new OTVDownloadItem(uuid, url, contentType);
        if (mStoragePath.isEmpty()) {
            // For example, a data directory of /data/app gives /data/app/offline/<uuid>; a storage
            // path of /sdcard/Movies gives /sdcard/Movies/offline/<uuid>.
            dlItem.mLocalURI = mContext.getApplicationInfo().dataDir + "/offline/" + uuid;
        } else {
            dlItem.mLocalURI = mStoragePath + "/offline/" + uuid;
        }

        // -1: unknown content type, 2: unsupported content type
        if (dlItem.getContentType() == -1) {
            // The stream-type query runs asynchronously, so the item is added and its UUID
            // returned before its type is known.
            registerUnknownContentTypeDownload(dlItem, mediaDrmCallback);
        } else if (dlItem.getContentType() == 2) {
            // The item is marked failed, and this path returns before onDownloadAdded is called.
            fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
            return null;
        } else {
            // execute the preparing operations in a working thread
            Message message = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_PREPARE,
                    new DownloadPreparationParams(dlItem, mediaDrmCallback));
            // Preparation runs on the handler thread, so this call returns without waiting for the
            // manifest.
            mDlHandler.sendMessage(message);
        }

        // Reached for known types and for type -1 while its query is still pending.
        if (mInternalListener != null) {
            mInternalListener.onDownloadAdded(dlItem);
        }

        OTVLog.i(TAG, "Leave with dlItem.mLocalURI = " + dlItem.mLocalURI);
        return uuid;
    }

    public OTVDownloadItem[] getDownloadItems() {

        OTVLog.i(TAG, "Enter");
        OTVLog.i(TAG, "Leave with " + mDlItems.size() + " items");
        // The array is a snapshot; later changes to the list do not show in it.
        return mDlItems.toArray(new OTVDownloadItem[0]);
    }

    public OTVDownloadItem getDownloadByUUID(String uuid) {

        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);

        OTVDownloadItem result = null;

        for (OTVDownloadItem item : mDlItems) {
            // Matching ignores case here, whereas the private lookup used by the other methods is
            // case-sensitive.
            if (item.uuid.equalsIgnoreCase(uuid)) {
                result = item;
                break;
            }
        }

        OTVLog.i(TAG, "Leave with " + (result == null ? "null" : result.uuid));
        return result;
    }

    public boolean removeDownload(String uuid) {
        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to remove download : unrecognised UUID");
            return false;
        }

        // The check is made on the item's own local path; a denied permission marks the item
        // failed and posts nothing.
        if (!checkWritePermission(dlItem.mLocalURI)) {
            fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_MISSING_PERMISSION);
            OTVLog.e(TAG, "Leave failure with no write permission ");
            return false;
        }

        boolean ret = sendMessageToHandler(uuid, DownloadMessageHandler.MESSAGE_TO_REMOVE_DOWNLOAD);
        OTVLog.i(TAG, "Leave");
        return ret;
    }

    /**
     * when paused, can resume or start the download
     * @param uuid Id of stream
     * @return true if success, false if failed
     */
    public boolean startDownload(String uuid, int maxBitrate) {

        OTVLog.i(TAG, "Enter with xUUID = " + uuid + ",bitrate = " + maxBitrate);

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to start download : unrecognised UUID");
            return false;
        }

        // Only the running state is rejected; paused, failed and other states may be started.
        if (dlItem.getState() == OTVDownloadState.STATE_RUNNING) {
            OTVLog.e(TAG, "Leave fail to start download : download already started");
            return false;
        }

        if (!checkWritePermission(dlItem.mLocalURI)) {
            fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_MISSING_PERMISSION);
            OTVLog.e(TAG, "Leave failure with no write permission ");
            return false;
        }

        // The estimate is duration times bitrate; see checkStorageEnough.
        if (!checkStorageEnough(dlItem, maxBitrate)) {
            fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_INSUFFICIENT_DISK_SPACE);
            OTVLog.e(TAG, "Leave failure with no enough storage space ");
            return false;
        }

        // arg1 is unused (0); the handler reads the bitrate from arg2.
        Message message = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_START_DOWNLOAD, 0, maxBitrate, dlItem);

        mDlHandler.sendMessage(message);
        OTVLog.i(TAG, "Leave");

        return true;
    }

    /**
     * In the ongoing downloading, pause this OTVDownloadItem
     * @param uuid Id of stream
     * @return true if success, false if failed
     */
    public boolean pauseDownload(String uuid) {

        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to pause download : unrecognised UUID");
            return false;
        }

        // No permission check is made here; if the handler has no downloader for the item, it only
        // logs.
        boolean ret = sendMessageToHandler(uuid, DownloadMessageHandler.MESSAGE_TO_PAUSE_DOWNLOAD);

        OTVLog.i(TAG, "Leave");
        return ret;
    }

    public boolean resumeDownload(String uuid) {

        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to resume download : unrecognised UUID");
            return false;
        }

        boolean ret = sendMessageToHandler(uuid, DownloadMessageHandler.MESSAGE_TO_RESUME_DOWNLOAD);
        OTVLog.i(TAG, "Leave");
        return ret;
    }

    /**
     * Set a private value on the download item and store it in the database
     * @param uuid The downloaded item ID
     * @param metadata metadata
     */
    public void setPrivateMetadata(String uuid, String metadata) {

        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);
        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave - fail to update metadata : unrecognised UUID");
            return;
        }

        dlItem.mPrivateMetadata = metadata;
        // The change is written to the repository at once, on the calling thread.
        mDBRepository.updateDownloadItem(dlItem);
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Retrieve the private data stored on the download item
     * @param uuid download item ID
     * @return the metadata, or null if the ID is unknown
     */
    public String getPrivateMetadata(String uuid) {

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to fetch metadata : unrecognised UUID");
            return null;
        }
        return dlItem.mPrivateMetadata;
    }

    /**
     * Get the cache of the downloader handling the download item.
     *
     * @param dlItem download item
     * @return the SimpleCache reference, or null if no downloader exists for the item
     */
    public SimpleCache getSimpleCache(OTVDownloadItem dlItem) {

        DownloadItemImpl streamDownloader;

        // This can be null until the handler has processed the prepare or recover message that
        // creates the downloader.
        streamDownloader = getDownloadItemImpl(dlItem);
        if (streamDownloader != null) {
            return streamDownloader.getSimpleCache();
        }

        return null;
    }

    /**
     * Release the cache of the downloader handling the download item.
     *
     * @param dlItem download item
     */
    public void releaseSimpleCache(OTVDownloadItem dlItem) {

        DownloadItemImpl streamDownloader;

        streamDownloader = getDownloadItemImpl(dlItem);
        if (streamDownloader != null) {
            streamDownloader.releaseSimpleCache();
        }
    }

    private DownloadItemImpl getDownloadItemImpl(OTVDownloadItem item) {

        DownloadItemImpl result = null;

        synchronized (mStreamDownloaders) {
            for (DownloadItemImpl streamDownloader : mStreamDownloaders) {
                // The loop has no break, so the last match is kept; with unique UUIDs this is the
                // only match.
                if (streamDownloader.getDlItem().getUUID().equals(item.getUUID())) {
                    result = streamDownloader;
                }
            }
        }

        return result;
    }

    /**
     * Send message to message handler for processing
     * @param msgWhat associated what for a message
     * @return true if the message has been sent, false if not
     */
    private boolean sendMessageToHandler(String uuid, int msgWhat) {

        // False means only an unknown UUID; true does not mean the handler will find a downloader.
        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to get download item: unrecognised UUID");
            return false;
        }

        Message message = Message.obtain(mDlHandler, msgWhat, dlItem);
        mDlHandler.sendMessage(message);
        return true;
    }

    public boolean renewLicense(String uuid, OTVMediaDrmCallback callback) {

        OTVLog.i(TAG, ENTER_WITH_UUID + uuid);

        OTVDownloadItem dlItem = getDlItemByUUID(uuid, mDlItems);
        if (dlItem == null) {
            OTVLog.e(TAG, "Leave fail to renew license : unrecognised UUID");
            return false;
        }

        // The call below blocks for up to 60 seconds. The UUID is checked first, so an unknown
        // UUID returns false even on the main thread.
        if (Utils.isRunInMainThread()) {
            throw new IllegalStateException("Can not run in applications main thread");
        }

        // license renewal is only handled for content type 1 (DASH)
        if (dlItem.getContentType() == 1) {
            // The handler thread fills mResult before releasing the semaphore, so it is read only
            // after a successful wait.
            DownloadPreparationParams downParms = new DownloadPreparationParams(dlItem, callback);
            Message message = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_RENEW_LICENSE, downParms);

            if (mDlHandler.sendBlockingQueueMessage(message)) {
                OTVLog.i(TAG, "Leave with result: " + downParms.mResult);
                return downParms.mResult;
            } else {
                // After a timeout this returns false, even though the handler may still perform
                // the renewal later.
                OTVLog.w(TAG, "Renew license has timed out");
            }

        } else {
            // Any non-DASH item is marked failed with a license fetch error.
            fireErrorEvent(dlItem, OTVDownloadError.ERROR_LICENSE, OTVDownloadError.ERROR_FETCH_LICENSE_FAILURE);
        }

        OTVLog.i(TAG, "Leave");
        return false;

    }

    private boolean isURLValid(String urlString) {
        boolean ret = true;
        try {
            // The URL constructor checks only syntax and a known protocol; the host is never
            // contacted.
            new URL(urlString);
        } catch (MalformedURLException e) {
            ret = false;
            OTVLog.e(TAG, "the url is Malformed");
        }
        return ret;
    }

    private boolean checkListeners() {

        // This read is not done under the lock that registration uses.
        if (mListeners.isEmpty()) {
            OTVLog.e(TAG, "Fatal Error: APP must register DownloadListener firstly");
            return false;
        } else {
            return true;
        }
    }

    private boolean checkStorageEnough(OTVDownloadItem item, int bitRate) {

        String localPath = item.getLocalURI();
        // Cuts off "offline/<uuid>" so free space is measured on the base folder. For example,
        // /sdcard/Movies/offline/abc becomes /sdcard/Movies/. When the marker is missing or at
        // index 0, the full path is used.
        int offlinePos = localPath.indexOf("offline/" + item.getUUID());

        if (offlinePos > 0) {
            localPath = localPath.substring(0, offlinePos);
        }

        long availableSize = Utils.getBytesAvailable(localPath);
        // Dividing by 8 turns bits into bytes. For example, a duration of 3600 and a bitRate of
        // 2000000 give 900000000.
        long streamSize = item.getAsset().getDuration() * bitRate / 8L;

        OTVLog.d(TAG, " Available Storage space :" + availableSize + ",video stream size :" + streamSize);

        // The comparison is strict, so free space exactly equal to the estimate fails.
        if (availableSize > streamSize) {
            return true;
        } else {
            return false;
        }
    }

    private boolean checkWritePermission(String folder) {

        if (!DevicePermissions.isWritePermissionGranted(mContext, folder)) {
            OTVLog.e(TAG, "Does not have write permission for the folder: " + folder);
            return false;
        } else {
            return true;
        }
    }

    private OTVDownloadItem getDlItemByUUID(String xUUID, List<OTVDownloadItem> items) {

        OTVDownloadItem dlItem;

        for (int i = 0; i < items.size(); i++) {

            dlItem = items.get(i);
            // Case-sensitive; the first item with an equal UUID is returned.
            if (dlItem.getUUID().equals(xUUID)) {
                return dlItem;
            }
        }

        return null;
    }

    /**
     * Request the creation of a DownloadItemImpl for each download item loaded from the database.
     */
    private void buildDownloadItemImpWithDownloadItem() {

        OTVLog.d(TAG, "Enter (" + mDlItems.size() + " items)");

        for (OTVDownloadItem dlItem : mDlItems) {

            // The handler processes these in list order; items whose content type is neither 0 nor
            // 1 get no downloader.
            Message message = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_RECOVER_DOWNLOAD, dlItem);
            mDlHandler.sendMessage(message);
        }

        OTVLog.d(TAG, "Leave");
    }

    private void fireErrorEvent(OTVDownloadItem dlItem, int error, int subError) {

        // The failed state is persisted before the internal listener is notified.
        dlItem.mState = OTVDownloadState.STATE_FAILED;
        dlItem.mErrorWhat = error;
        dlItem.mErrorExtra = subError;
        mDBRepository.updateDownloadItem(dlItem);
        mInternalListener.onDownloadStateChange(dlItem, OTVDownloadState.STATE_FAILED);
    }

    private void registerUnknownContentTypeDownload(OTVDownloadItem dlItem, OTVMediaDrmCallback mediaDrmCallback) {

        OTVLog.d(TAG, "Download's content type must be determined before preparing it");

        // The callback either posts the same prepare message as the known-type path or, if the
        // type is still -1, marks the item failed.
        QueryStreamTypeTask.OnStreamTypeReportedListener streamTypeReportedListener = (result) -> {

            if (result.getStreamType() != -1) {

                dlItem.mContentType = result.getStreamType();
                // execute the preparing operations in a working thread
                Message message = Message.obtain(mDlHandler, DownloadMessageHandler.MESSAGE_TO_PREPARE,
                        new DownloadPreparationParams(dlItem, mediaDrmCallback));
                mDlHandler.sendMessage(message);

            } else {
                fireErrorEvent(dlItem, OTVDownloadError.ERROR_SETUP, OTVDownloadError.ERROR_UNSUPPORTED_MANIFEST);
            }

        };

        QueryStreamTypeTask queryStreamTypeTask = new QueryStreamTypeTask(streamTypeReportedListener);
        // The query is run on the item's source URI.
        queryStreamTypeTask.execute(dlItem.uri);
    }

}
