package dorsafen.otv.sdk.offline.impl;

import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;

/**
 * The download manager's own listener: keeps the manager's item list in step (an added item joins
 * it, a removed one leaves it) and passes every event on to the application's listeners.
 */
class DownloadListenerInnerImpl implements OTVDownloadListener {

    private final List<OTVDownloadListener> mListeners;
    private final List<OTVDownloadItem> mItems;

    DownloadListenerInnerImpl(List<OTVDownloadListener> listeners, List<OTVDownloadItem> items) {
        mListeners = listeners;
        mItems = items;
    }

    @Override
    public void onDownloadAdded(OTVDownloadItem item) {
        synchronized (mItems) {
            if (!mItems.contains(item)) {
                mItems.add(item);
            }
        }
        for (OTVDownloadListener listener : listeners()) {
            listener.onDownloadAdded(item);
        }
    }

    @Override
    public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {
        if (state == OTVDownloadState.STATE_REMOVED) {
            synchronized (mItems) {
                mItems.remove(item);
            }
        }
        for (OTVDownloadListener listener : listeners()) {
            listener.onDownloadStateChange(item, state);
        }
    }

    /**
     * A copy, so a listener may unregister itself while being called.
     */
    private List<OTVDownloadListener> listeners() {
        synchronized (mListeners) {
            return new ArrayList<>(mListeners);
        }
    }
}
