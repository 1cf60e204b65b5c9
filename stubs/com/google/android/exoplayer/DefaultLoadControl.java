// Stand-in for the 360 SDK's modified ExoPlayer 1 DefaultLoadControl (it takes the device position, so loading
// follows viewport changes), written from its callers in this project.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.upstream.Allocator;
import com.privaza.ybvrlib.YBVRDevicePosition;

import java.util.HashMap;

/**
 * Lets each registered loader load while it has less than the high watermark buffered ahead of the playback position;
 * once it reaches that, it waits until it is back below the low watermark. A change of the selected viewport lets
 * every loader load again at once.
 */
public class DefaultLoadControl implements LoadControl {

    public interface EventListener {
        void onLoadingChanged(boolean loading);
    }

    private final Allocator allocator;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final long lowWatermarkUs;
    private final long highWatermarkUs;
    private final YBVRDevicePosition devicePosition;
    private final HashMap<Object, Boolean> filling = new HashMap<>();
    private final HashMap<Object, Integer> lastViewport = new HashMap<>();
    private boolean loading;

    public DefaultLoadControl(Allocator allocator, Handler eventHandler, EventListener eventListener,
            int lowWatermarkMs, int highWatermarkMs, float lowBufferLoad, float highBufferLoad,
            YBVRDevicePosition devicePosition) {
        this.allocator = allocator;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.lowWatermarkUs = lowWatermarkMs * 1000L;
        this.highWatermarkUs = highWatermarkMs * 1000L;
        this.devicePosition = devicePosition;
    }

    @Override
    public synchronized void register(Object loader, int bufferSizeContribution) {
        filling.put(loader, true);
    }

    @Override
    public synchronized void unregister(Object loader) {
        filling.remove(loader);
        lastViewport.remove(loader);
    }

    @Override
    public Allocator getAllocator() {
        return allocator;
    }

    @Override
    public void trimAllocator() {
    }

    @Override
    public synchronized boolean update(Object loader, long playbackPositionUs, long nextLoadPositionUs,
            boolean loading) {
        long bufferedUs = nextLoadPositionUs == -1 ? 0 : nextLoadPositionUs - playbackPositionUs;
        boolean fill = filling.containsKey(loader) ? filling.get(loader) : true;
        if (fill && bufferedUs >= highWatermarkUs) {
            fill = false;
        } else if (!fill && bufferedUs < lowWatermarkUs) {
            fill = true;
        }
        int viewport = devicePosition == null ? 0 : devicePosition.getViewportSelected();
        Integer last = lastViewport.put(loader, viewport);
        if (last != null && last != viewport) {
            fill = true;
        }
        filling.put(loader, fill);
        boolean anyLoading = filling.containsValue(true);
        if (anyLoading != this.loading) {
            this.loading = anyLoading;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onLoadingChanged(anyLoading));
            }
        }
        return fill;
    }
}
