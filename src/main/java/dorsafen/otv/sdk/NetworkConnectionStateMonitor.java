package dorsafen.otv.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.lang.ref.WeakReference;

/**
 * <p>
 * {@link NetworkConnectionStateMonitor} allows clients to be notified of changes in network connectivity.
 * </p>
 */
class NetworkConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

    private static final String TAG = "NetworkStateMonitor";
    private boolean mNetworkCallbackRegistered = false;
    private Context mContext;
    private final NetworkRequest mNetworkRequest;
    private WeakReference<OTVVideoView> mVideoView;

    /**
     * Create a new instance of {@code NetworkConnectionStateMonitor}
     * @param context
     * @param videoView
     */
    NetworkConnectionStateMonitor(Context context, OTVVideoView videoView) {
        OTVLog.i(TAG, OTVLog.ENTER);
        mContext = context;
        // The view is held weakly so a registered callback does not keep it alive. Once the view
        // has been collected, onAvailable only logs.
        mVideoView = new WeakReference<>(videoView);
        // monitor cellular and Wi-Fi networks
        mNetworkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        OTVLog.i(TAG, OTVLog.LEAVE);
    }

    /**
     * Create a new instance of {@code NetworkConnectionStateMonitor}
     * @param context
     * @param videoView
     * @param networkRequest customized NetworkRequest used to register the network callback
     */
    NetworkConnectionStateMonitor(Context context, OTVVideoView videoView, NetworkRequest networkRequest) {
        mContext = context;
        mVideoView = new WeakReference<>(videoView);
        mNetworkRequest = networkRequest;
    }

    /**
     * Enable Network Monitoring
     */
    void enable() {
        // The flag turns repeated enable() calls into no-ops, so the same callback is never
        // registered twice without an unregister in between.
        if (!mNetworkCallbackRegistered) {
            getConnectivityManager().registerNetworkCallback(mNetworkRequest, this);
            mNetworkCallbackRegistered = true;
        }
    }

    /**
     * Disable Network Monitoring
     */
    void disable() {
        // Unregisters only what enable() registered, so calling disable() first or twice does
        // nothing.
        if (mNetworkCallbackRegistered) {
            getConnectivityManager().unregisterNetworkCallback(this);
            mNetworkCallbackRegistered = false;
        }
    }

    /**
     * Returns a ConnectivityManager object
     * @return ConnectivityManager object
     */
    ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void onAvailable(Network network) {
        OTVLog.i(TAG, "Connected to Network (" + network.toString() + ")");
        OTVVideoView videoView = mVideoView.get();
        if (videoView != null) {
            // This runs for every matching network that becomes available, not just after a loss.
            // That includes one reported right after registration.
            videoView.recoverPlayback();
        }
    }

    @Override
    public void onLost(Network network) {
        // A loss is only logged. Recovery waits for the next onAvailable.
        OTVLog.i(TAG, "Disconnected from Network (" + network.toString() + ")");
    }
}
