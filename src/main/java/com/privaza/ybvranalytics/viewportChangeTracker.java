/*
 * Tracks a single viewport change through a small state machine that starts in pre-open.
 * openViewportChange moves it to open and stores the start viewport, format, wall-clock time and a
 * camera-change flag. closeViewportChange stores the end values and then either cancels the change
 * or closes it. getViewportChangeTime yields the elapsed milliseconds only after a close. Within
 * this class, reset runs only from the constructor, so nothing here returns a closed or cancelled
 * tracker to pre-open.
 */
package com.privaza.ybvranalytics;

import com.privaza.ybvrlib.YBVRLog;

public class viewportChangeTracker {
    // Status
    private ViewportChangeStatus status;

    // Default values to init vpc tracker attributes
    public int INIT_VIEWPORT = -1;
    /**
     * Sentinel time for unset timestamps, also returned by getViewportChangeTime while the change
     * is not closed; being negative, it cannot be mistaken for an elapsed time.
     */
    public long INIT_TS = -12;
    public String INIT_FMT = "n/a";

    // Open event metrics
    private int startViewport;
    private long startTs;
    private String startFormat;
    private boolean camChange;

    // Close event metrics
    private int endViewport;
    private long endTs;
    private String endFormat;

    public viewportChangeTracker() {
        reset();
    }

    private void reset() {
        // The chained assignment gives the start and end fields the same initial value.
        this.endViewport = this.startViewport = INIT_VIEWPORT;
        this.endTs = this.startTs = INIT_TS;
        this.endFormat = this.startFormat = INIT_FMT;
        this.camChange = false;
        this.status = ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_PRE_OPEN;
    }

    /**
     * Returns true only when the change becomes closed. Calling it outside the open state does
     * nothing and returns false.
     */
    public boolean closeViewportChange(int endViewport, String endFormat, long playhead) {
        if (!isOpen()) return false;

        this.endViewport = endViewport;
        this.endFormat = endFormat;
        // End values are stored before the checks, so the getters expose them even for a cancelled
        // change.
        this.endTs = System.currentTimeMillis();

        // When either the viewport or the format is unchanged, cancel the viewport change
        if (startViewport == endViewport) {
            YBVRLog.log("YBVRChangeTracker-", "ViewportChange-SameViewportCancel");
            this.status = ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_CANCELLED;
            return false;
        }
        else if (endFormat.equals(startFormat)) {
            this.status = ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_CANCELLED;
            YBVRLog.log("YBVRChangeTracker-", "ViewportChange-SameFormatCancel");
            return false;
        }
        else {
            // Set new status
            this.status = ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_CLOSED;

            // playhead is used only in this log line and is not stored.
            YBVRLog.log("YBVRChangeTracker-", "ViewportChange-Close " + "" +
                    "StartViewport: " + startViewport + " " +
                    "StartTs: " + startTs + " " +
                    "StartFormat: " + startFormat + " " +
                    "EndViewport: " + endViewport + " " +
                    "EndTs: " + endTs + " " +
                    "EndFormat: " + endFormat + " " +
                    "ChangeTime: " + (endTs - startTs) + " " +
                    "PlaybackPositionMs: " + playhead);
            return true;
        }
    }

    public long getEndTS() {
        return this.endTs;
    }

    public int getEndViewport() {
        return this.endViewport;
    }

    public long getStartTS() {
        return this.startTs;
    }

    public int getStartViewport() {
        return this.startViewport;
    }

    /**
     * Example: startTs 1000 and endTs 1250 give 250 ms. In the pre-open, open or cancelled state
     * the result is INIT_TS.
     */
    public long getViewportChangeTime() {
        if (isClosed()) {
            return endTs - startTs;
        }
        else {
            return INIT_TS;
        }
    }

    public boolean isCamChange() {
        return this.camChange;
    }

    public boolean isCancelled() {
        return status == ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_CANCELLED;
    }

    public boolean isClosed() {
        return status == ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_CLOSED;
    }

    public boolean isOpen() {
        return status == ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_OPEN;
    }

    public boolean isPreOpen() {
        return status == ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_PRE_OPEN;
    }

    public boolean openViewportChange(int startViewport, String startFormat, boolean camChange) {
        // Only allow opening a viewport change from the pre-open state
        if (!isPreOpen()) return false;

        // Set new status
        this.status = ViewportChangeStatus.VIEWPORT_CHANGE_STATUS_OPEN;
        this.startViewport = startViewport;
        this.startFormat = startFormat;
        // Wall-clock milliseconds, so the change time is endTs minus this value, as measured by
        // System.currentTimeMillis.
        this.startTs = System.currentTimeMillis();
        this.camChange = camChange;

        YBVRLog.log("YBVRChangeTracker-", "ViewportChange-Open " +
                "StartViewport: " + this.startViewport + " " +
                "StartTs: " + startTs + " " +
                "StartFormat: " + this.startFormat);
        return true;
    }
}
