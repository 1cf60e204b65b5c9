package com.privaza.ybvr360video;

import android.os.Handler;

import com.google.android.exoplayer.i.pC0P;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Measures the bandwidth of the data sources that report their transfers to it. Each stretch of transfers, from the
 * first open to the last close of overlapping transfers, gives one bitrate sample; the estimate is the median of the
 * last SAMPLE_WINDOW samples, and the same samples give the 25th and 75th percentiles reported to analytics. Every
 * sample is posted to the event listener on the event handler.
 */
public class YBVRBandwidthMeter implements pC0P {

    private static final int SAMPLE_WINDOW = 10;

    private final Handler eventHandler;
    final pC0P.EventListener eventListener;

    private final ArrayDeque<Long> samples = new ArrayDeque<>();
    private int streamCount;
    private long sampleStartNs;
    private long sampleBytes;

    public YBVRBandwidthMeter(Handler eventHandler, pC0P.EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public long getBitrateEstimate() {
        return getBitratePercentile(0.5f);
    }

    /**
     * The given fraction (0.5 for the median) of the recent bitrate samples in bits per second, or NO_ESTIMATE before
     * the first sample.
     */
    public synchronized long getBitratePercentile(float fraction) {
        if (samples.isEmpty()) {
            return NO_ESTIMATE;
        }
        ArrayList<Long> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        return sorted.get(Math.round(fraction * (sorted.size() - 1)));
    }

    @Override
    public synchronized void onTransferStart() {
        if (streamCount++ == 0) {
            sampleStartNs = System.nanoTime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(int bytes) {
        sampleBytes += bytes;
    }

    @Override
    public synchronized void onTransferEnd() {
        if (--streamCount > 0) {
            return;
        }
        long nowNs = System.nanoTime();
        long elapsedNs = nowNs - sampleStartNs;
        if (elapsedNs <= 0 || sampleBytes == 0) {
            return;
        }
        samples.addLast(sampleBytes * 8 * 1000000000L / elapsedNs);
        if (samples.size() > SAMPLE_WINDOW) {
            samples.removeFirst();
        }
        if (eventHandler != null && eventListener != null) {
            eventHandler.post(new BandwidthSampleTask(this, (int) (elapsedNs / 1000000), sampleBytes,
                    getBitrateEstimate()));
        }
        sampleBytes = 0;
        sampleStartNs = nowNs;
    }
}
