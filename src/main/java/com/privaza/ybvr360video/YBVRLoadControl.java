/*
 * An ExoPlayer load control that decides whether loading should continue, based on the device's
 * selected viewport and a buffer target read from configuration. update asks for a load whenever
 * the selected viewport differs from the one seen on the previous call, and otherwise while the
 * buffered span is short of the target. Allocator trimming, registration and unregistration do
 * nothing, so no per-loader state is kept.
 */
package com.privaza.ybvr360video;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.upstream.Allocator;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRDevicePosition;

public final class YBVRLoadControl implements LoadControl {

    private final Allocator allocator;
    private final long bufferDurationUs;
    private final YBVRDevicePosition devicePosition;
    /**
     * Starts at 0, so the first update loads at once if the selected viewport is anything other
     * than 0.
     */
    private int lastViewport;
    public static final String TAG = "YBVRLoadControl";

    public YBVRLoadControl(Allocator allocator, YBVRDevicePosition dp) {
        this.allocator = allocator;
        devicePosition = dp;
        // The config value is in milliseconds; the default 1000 becomes 1,000,000 microseconds.
        bufferDurationUs = YBVRConfigManager.getConfigInt("desiredBufferSize", 1000) * 1000L;

    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public void trimAllocator() { }

    @Override
    public void register(Object o, int i) { }

    @Override
    public boolean update(Object o, long nextLoadPositionUs, long bufferedPositionUs, boolean loading) {
        // always load when the selected viewport changed
        if (lastViewport != devicePosition.getViewportSelected()) {
            lastViewport = devicePosition.getViewportSelected();
            return true;
        }
        // no position known: don't load
        if (bufferedPositionUs == -1L) {
            return false;
        }

        // load when nothing has been buffered yet
        if (bufferedPositionUs == 0){
            return true;
        }

        // load when the buffer is smaller than the expected size
        return bufferedPositionUs - nextLoadPositionUs < bufferDurationUs;
    }

    @Override
    public void unregister(Object o) { }
}
