/*
 * Keeps the viewer's orientation, volume, camera number and viewport ids, and turns viewport
 * switches into open and close events on viewport change trackers. Apart from firstViewport, every
 * field is static, so all instances share one state. setCameraParameters is the entry point. It
 * initializes tracking on first use, stores the angles and hands the viewport ids to setViewport.
 * setViewport opens a change on the current tracker when an id differs from the last call.
 * OnViewportChangeClose closes that tracker, archives it in pastViewportChanges and starts a new
 * one.
 */
package com.privaza.ybvrlib;

import com.privaza.ybvr360video.YBVRAudioAdjuster;
import com.privaza.ybvranalytics.YBVRCamChangeSampler;
import com.privaza.ybvranalytics.viewportChangeTracker;

import java.util.ArrayList;

public class YBVRDevicePosition{
    public static final String TAG = "YBVRDevicePosition";
    private static float yaw;
    private static float pitch;
    private static float roll;
    private static float volume;

    private static String lastReadFormat;
    private static int viewportSelected;
    private static int viewportGazed;
    private static int numViews;

    private static int camNumber;
    private static int camOffset;
    /**
     * This is the only per-instance field. A new instance therefore skips its first comparison,
     * even though the viewport ids it compares against are shared.
     */
    private boolean firstViewport=true;

    private static ArrayList<viewportChangeTracker> pastViewportChanges;
    private static viewportChangeTracker currentViewportChange;
    private static YBVRCamChangeSampler camChangeSampler;
    private static YBVRAudioAdjuster audioAdjuster;


    public int getCamNumber(){return camNumber;}

    public int getCamOffset(){return camOffset;}

    public viewportChangeTracker getCurrentViewportChange(){return currentViewportChange;}

    public String getLastReadFormat(){return lastReadFormat;}

    public int getNumViews(){return numViews;}

    public ArrayList<viewportChangeTracker> getPastViewportChanges(){return pastViewportChanges;}

    public float getPitch(){return pitch;}

    public float getRoll(){return roll;}

    public int getViewportGazed(){return viewportGazed;}

    public int getViewportSelected(){return viewportSelected;}

    public float getYaw(){return yaw;}


    /**
     * Returns the tracker's own close result, or false when no change was open.
     * currentViewportChange must already exist, so initViewportChanges or setCameraParameters must
     * have run first.
     */
    public boolean OnViewportChangeClose(int viewportCloseId,String format,long closedViewportTS){
        if (currentViewportChange.isOpen()){
            boolean added =currentViewportChange.closeViewportChange(viewportCloseId,format,closedViewportTS);
            // The tracker is archived even when closeViewportChange returned false.
            pastViewportChanges.add(currentViewportChange);
            currentViewportChange = new viewportChangeTracker();
            return added;
        }
        return false;

    }


    public boolean OnViewportChangeOpen(int viewportId,String format,boolean needToBeTracked){
        return currentViewportChange.openViewportChange(viewportId,format,needToBeTracked);
    }

    public boolean hasOpenViewportChange(){
        return currentViewportChange.isOpen();
    }

    /**
     * Resets all tracking and also drops the cam change sampler, so setCameraParameters returns
     * false until setCamChangeSampler is called again.
     */
    public void initViewportChanges(){
        firstViewport=true;
        camChangeSampler = null;
        pastViewportChanges = new ArrayList<viewportChangeTracker>();
        currentViewportChange = new viewportChangeTracker();
    }

    public void setAudioAdjuster(YBVRAudioAdjuster adjuster){
        audioAdjuster = adjuster;
    }

    public void setCamChangeSampler(YBVRCamChangeSampler sampler){
        camChangeSampler = sampler;
    }

    public void setCameraParameters(float newYaw, float newPitch, float newRoll, int viewportS,int viewportG){
        // Defaults: camera 0, offset 0 and volume 1. If a camera other than 0 was stored, the
        // camera-changed flag is set.
        setCameraParameters(newYaw,newPitch,newRoll,viewportS,viewportG,0,0,1);
    }

    public void setLastReadFormat(String newFormat){
        lastReadFormat = newFormat;
    }

    public void setNumViews(int newNumViews){
        numViews = newNumViews;
    }

    /**
     * The first call after a reset only records the ids. Later calls open a change when either id
     * differs, passing the previous gazed id and the last read format. For example, gazed 2
     * followed by gazed 3 opens a change for viewport 2.
     */
    public void setViewport(int viewportG,int viewportS, boolean camChanged){

        if (!firstViewport){
            if (viewportG!=viewportGazed||viewportS!=viewportSelected){

                OnViewportChangeOpen(viewportGazed,getLastReadFormat(),camChanged);
                // Blanking the format means it is reported with one change only.
                setLastReadFormat("");
            }
        }
        viewportSelected = viewportS;
        viewportGazed = viewportG;
        firstViewport=false;
    }

    public void setVolume(float newVolume){
        // Exact float comparison, so setting 0.5 twice reaches the adjuster once. With no adjuster
        // set, the value is still stored.
        if (volume!=newVolume){
            volume = newVolume;
            if (null!=audioAdjuster){audioAdjuster.setAudioVolume(newVolume);}
        }
    }

    public boolean setCameraParameters(float newYaw, float newPitch, float newRoll, int viewportS,int viewportG, int camChanged, int numViewsChanged){
        // Lazy initialization, so callers need not call initViewportChanges first.
        if (null==pastViewportChanges){this.initViewportChanges();}
        yaw = newYaw;
        pitch = newPitch;
        roll = newRoll;

        // Compares against the stored camera before overwriting it. A stored 0 and a new 2 pass
        // true to setViewport.
        setViewport(viewportG,viewportS,camNumber!=camChanged);
        camNumber = camChanged;
        camOffset = numViewsChanged;
        // The return value is the sampler's verdict, not the comparison above.
        if (null!=camChangeSampler){return camChangeSampler.isCameraChange();}
        return false;
    }

    public boolean setCameraParameters(float newYaw, float newPitch, float newRoll, int viewportS,int viewportG, int camChanged, int numViewsChanged,float newVolume){
        setVolume(newVolume);
        return setCameraParameters(newYaw,newPitch,newRoll,viewportS,viewportG,camChanged,numViewsChanged);
    }

}
