package dorsafen.otv.sdk.oc;

import android.content.Context;
import android.media.MediaRouter;
import android.view.Display;

import java.util.ArrayList;

import dorsafen.otv.sdk.OTVLog;

/**
 * Detector class looking for a device connect or disconnect from the local device.
 * Informs listeners on the appropriate listener methods
 *
 * Detection relies on a MediaRouter.Callback registered on the Android MediaRouter
 * for live video routes.
 * In Android, a Route represents a device that can be used for an audio
 * stream or video stream.
 * onRoutePresentationDisplayChanged and onRouteRemoved
 * callbacks are used in our case of detection.
 *
 * Listeners must implement the inner listener interface in order to be informed of output devices
 * connect or disconnect events.
 *
 */
public class OTVDeviceConnectDetector
{
    /**
     * Interface to be implemented by listeners of device connect events
     */
    public interface OTVDeviceConnectListener
    {
        /**
         * Called any time a new local device is connected
         * @param device new connected device
         */
        void onDeviceConnected(int device);
        /**
         * Called any time a new local device is disconnected
         * @param device new disconnected device
         */
        void onDeviceDisconnected(int device);
    }

    /**
     * These values are also indexes into mOutputDeviceArray, so they must stay contiguous from 0,
     * with OUTPUT_DEVICE_UNKNOWN as the highest. Listeners receive them as the device argument.
     */
    public static final int OUTPUT_DEVICE_LOCAL      = 0;
    public static final int OUTPUT_DEVICE_DIGITAL    = 1;
    public static final int OUTPUT_DEVICE_ANALOG     = 2;
    public static final int OUTPUT_DEVICE_MIRROR     = 3;
    public static final int OUTPUT_DEVICE_COMPROMISED = 4;
    public static final int OUTPUT_DEVICE_UNKNOWN    = 5;

    private static final String TAG = "DeviceConnectDetector";

    private ArrayList<OTVDeviceConnectListener> mDeviceConnectListenersList = new ArrayList<>();
    /**
     * There is one connected flag per category, sized UNKNOWN + 1 = 6 so every category value is a
     * valid index. A flag changes only when its state flips, so repeated callbacks for one
     * category produce a single listener event.
     */
    private boolean[] mOutputDeviceArray = new boolean[OUTPUT_DEVICE_UNKNOWN + 1];
    private boolean mDetectionEnabled = false;

    private MediaRouter mMediaRouter;

    /**
     * Construct an OTVDeviceConnectDetector
     *
     * @param applicationContext context of the application using the resulting object
     */
    public OTVDeviceConnectDetector(Context applicationContext)
    {
        OTVLog.i(TAG, "Enter");
        // The router is taken from the application context rather than from the context passed in.
        mMediaRouter = (MediaRouter) applicationContext.getApplicationContext().getSystemService( Context.MEDIA_ROUTER_SERVICE);

        OTVLog.i(TAG, "Leave");
    }

    /**
     * Add a listener for any device connect event.
     * Listener will receive all device connect events until removed with removeDeviceConnectListener
     * @param listener a OTVDeviceConnectListener object
     */
    public void addDeviceConnectListener(OTVDeviceConnectListener listener)
    {
        // A listener that is already registered is ignored, so adding it twice still delivers each
        // event once.
        if (!mDeviceConnectListenersList.contains(listener))
        {
            mDeviceConnectListenersList.add(listener);
        }
    }

    /**
     * Remove a listener for device connect events.
     * @param listener the listener to remove
     */
    public void removeDeviceConnectListener(OTVDeviceConnectListener listener)
    {
        mDeviceConnectListenersList.remove(listener);
    }

    /**
     * This method allows to start looking for device connect/disconnect
     */
    public void startDetection()
    {
        OTVLog.i(TAG, "Enter");
        if ( !mDetectionEnabled )
        {
            // Once registered, the route already selected is reported as connected. This lets
            // listeners learn of an output attached before detection started. A route in the local
            // category produces no event here.
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);

            MediaRouter.RouteInfo activeRoute = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if( null != activeRoute )
                notifyDeviceConnectedAndDisconnected(activeRoute, true);

            // This flag keeps the callback from being added twice; a second startDetection call
            // does nothing.
            mDetectionEnabled = true;
        }
        OTVLog.i(TAG, "Leave");
    }

    /**
     * Clears all known output device states and marks detection as stopped
     */
    private void reset()
    {
        for(int i=0; i<mOutputDeviceArray.length ; i++)
        {
            mOutputDeviceArray[i] = false;
        }
        mDetectionEnabled = false;
    }

    /**
     * This method allows to stop looking for device connect/disconnect
     * Once stopped, no device connect event will be sent to listeners
     */
    public void stopDetection()
    {
        OTVLog.i(TAG, "Enter");
        if ( mDetectionEnabled )
        {
            mMediaRouter.removeCallback(mMediaRouterCallback);

            // Flags are cleared without notifying anyone, so no disconnect events are sent for
            // outputs still flagged at stop. A later start reports the selected route again.
            reset();
        }
        OTVLog.i(TAG, "Leave");
    }

    private MediaRouter.Callback mMediaRouterCallback =
            new MediaRouter.Callback(){
                @Override
                public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info){
                    OTVLog.d(TAG, "Enter & Leave");
                    // nothing to do
                }

                @Override
                public void onRouteUnselected(MediaRouter router,
                                              int type, MediaRouter.RouteInfo info) {
                    OTVLog.d(TAG, "Enter & Leave");
                    // nothing to do
                }

                @Override
                public void onRoutePresentationDisplayChanged( MediaRouter router, MediaRouter.RouteInfo info ) {
                    OTVLog.d(TAG, "Enter");
                    if( null != info ) {
                        // The route counts as connected while it has a presentation display and as
                        // disconnected once it loses it.
                        notifyDeviceConnectedAndDisconnected(info, info.getPresentationDisplay() != null);
                    }
                    OTVLog.d(TAG, "Leave");
                }

                @Override
                public void onRouteAdded( MediaRouter router, MediaRouter.RouteInfo info ) {
                    OTVLog.d(TAG, "Enter");
                    // nothing to do

                    OTVLog.d(TAG, "Leave");
                }

                @Override
                public void onRouteRemoved( MediaRouter router, MediaRouter.RouteInfo info ) {
                    OTVLog.d(TAG, "Enter");
                    if( null != info )
                    {
                        // Removal of a route is always reported as a disconnect of that route's
                        // category.
                        notifyDeviceConnectedAndDisconnected(info, false);
                    }
                    OTVLog.d(TAG, "Leave");
                }

                @Override
                public void onRouteChanged( MediaRouter router, MediaRouter.RouteInfo info ) {
                    OTVLog.d(TAG, "Enter");
                    if( null != info )
                        OTVLog.d(TAG, "Info: " + info.toString());
                    OTVLog.d(TAG, "Leave");
                }

                @Override
                public void onRouteGrouped( MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group, int index ) {
                    OTVLog.d(TAG, "Enter & Leave");
                    // nothing to do
                }

                @Override
                public void onRouteUngrouped( MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group ) {
                    OTVLog.d(TAG, "Enter & Leave");
                    // nothing to do
                }

                @Override
                public void onRouteVolumeChanged( MediaRouter router, MediaRouter.RouteInfo info ) {
                    OTVLog.d(TAG, "Enter - Volume: " + info.getVolume());
                    OTVLog.d(TAG, "Leave");
                }
            };

    /**
     * Turns a route event into listener events. For a non-local category, listeners are told only
     * when its flag actually changes. Disconnection of a local-category route clears every set
     * flag and reports each of those categories as disconnected. Connection of a local route is
     * ignored.
     */
    private void notifyDeviceConnectedAndDisconnected(MediaRouter.RouteInfo info, boolean isConnected) {
        OTVLog.d(TAG, "Enter");
        int deviceCategory = getOutputDeviceCategory( info );

        if( OUTPUT_DEVICE_LOCAL != deviceCategory ) {
            if( isConnected ) {
                if( !mOutputDeviceArray[deviceCategory] ) {
                    mOutputDeviceArray[deviceCategory] = true;
                    OTVLog.d(TAG, "output device connected ...");
                    notifyOutputDeviceChanged(true, deviceCategory);
                }
            }
            else { // disconnect
                if( mOutputDeviceArray[deviceCategory] ) {
                    mOutputDeviceArray[deviceCategory] = false;
                    OTVLog.d(TAG, "output device disconnected ...");
                    notifyOutputDeviceChanged(false, deviceCategory);
                }
            }
        }
        else { // main device disconnected
            if( !isConnected ) {
                for(int i=0; i < mOutputDeviceArray.length; i++) {
                    if( mOutputDeviceArray[i] ) {
                        mOutputDeviceArray[i] = false;
                        OTVLog.d(TAG, "output device disconnected ...");
                        notifyOutputDeviceChanged(false, i);
                    }
                }
            }
        }

        OTVLog.d(TAG, "Leave");
    }

    private void notifyOutputDeviceChanged( boolean isConnected, int deviceCategory ) {
        OTVLog.d(TAG, "Enter");
        // Listeners are called synchronously on the caller's thread, in the order they were added.
        if( !mDeviceConnectListenersList.isEmpty() ) {
            for (OTVDeviceConnectListener deviceConnectListener : mDeviceConnectListenersList) {
                if (isConnected) {
                    deviceConnectListener.onDeviceConnected(deviceCategory);
                }
                else {
                    deviceConnectListener.onDeviceDisconnected(deviceCategory);
                }
            }
        }
        OTVLog.d(TAG, "Leave");
    }

    /**
     * The display name is used when the route has a presentation display; otherwise the route name
     * is used. The route-name path only yields DIGITAL, ANALOG or LOCAL. With no display and a
     * null name the result is LOCAL.
     */
    private static int getOutputDeviceCategory( MediaRouter.RouteInfo info ) {
        int category = OUTPUT_DEVICE_LOCAL;
        String displayName = getPresentationDisplayName( info );

        if( null != displayName ) {
            category = getCategoryFromDisplayName( displayName );
        } else {
            // no presentation display: fall back to the route name
            CharSequence routeName = info.getName();

            if( null != routeName )
                category = getCategoryFromRouterName( routeName.toString() );
        }
        return category;
    }

    /**
     * Matching is done on the Display's toString() text. "Compromised" must be the whole string,
     * while the other markers are substrings. Checks run in order, so text containing both "type
     * HDMI" and "VGA" is DIGITAL. Unmatched text gives UNKNOWN, never LOCAL, so any route with a
     * presentation display counts as an external output.
     */
    private static int getCategoryFromDisplayName(String name)
    {
        OTVLog.d(TAG, "Enter with : " + name);
        int category = OUTPUT_DEVICE_UNKNOWN;
        if(name.equals("Compromised")) {
            category = OUTPUT_DEVICE_COMPROMISED;
        }
        else if (name.contains("type HDMI")) {
            category = OUTPUT_DEVICE_DIGITAL;
        } else if (name.contains("VGA")) {
            category = OUTPUT_DEVICE_ANALOG;
        } else if (name.contains("type WIFI") || name.contains("type VIRTUAL")) {
            category = OUTPUT_DEVICE_MIRROR;
        }
        OTVLog.d(TAG, "Leave with category: " + category);
        return category;
    }

    private static String getPresentationDisplayName( MediaRouter.RouteInfo info ) {
        String displayName = null;
        Display display = info.getPresentationDisplay();

        if(display != null )
            displayName = display.toString();
        return displayName;
    }

    /**
     * Unmatched names give LOCAL, so a display-less route naming neither HDMI nor VGA is treated
     * as the device itself. Its disconnection clears all flags.
     */
    private static int getCategoryFromRouterName(String name)
    {
        OTVLog.d(TAG, "Enter with : " + name);
        int category = OUTPUT_DEVICE_LOCAL;

        if( name.contains("HDMI") ) {
            category = OUTPUT_DEVICE_DIGITAL;
        } else if( name.contains("VGA") ) {
            category = OUTPUT_DEVICE_ANALOG;
        }
        OTVLog.d(TAG, "Leave with category: " + category);
        return category;
    }
}
