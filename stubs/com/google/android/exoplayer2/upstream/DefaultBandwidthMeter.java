// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: the data sources it is given report their transfers to it, and at
// the end of each transfer it sends a sample (the transfer's time and bytes, and its estimate: all bits so far over
// all transfer time so far) to its listeners, each on its handler.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public static final class Builder {
        public Builder(Context context) {
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter();
        }
    }

    private final List<Pair<Handler, EventListener>> listeners = new CopyOnWriteArrayList<>();
    /** Per transfer in progress: when it started (System.nanoTime) and its bytes so far. */
    private final Map<DataSource, long[]> transfers = new HashMap<>();
    private long totalBytes;
    private long totalNanos;

    private DefaultBandwidthMeter() {
    }

    public void addEventListener(Handler handler, EventListener listener) {
        listeners.add(Pair.create(handler, listener));
    }

    public void removeEventListener(EventListener listener) {
        for (Pair<Handler, EventListener> p : listeners) {
            if (p.second == listener) {
                listeners.remove(p);
            }
        }
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec) {
        transfers.put(source, new long[] {System.nanoTime(), 0});
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, DataSpec dataSpec, int bytesTransferred) {
        long[] transfer = transfers.get(source);
        if (transfer != null) {
            transfer[1] += bytesTransferred;
        }
    }

    @Override
    public synchronized void onTransferEnd(DataSource source, DataSpec dataSpec) {
        long[] transfer = transfers.remove(source);
        if (transfer == null) {
            return;
        }
        long nanos = Math.max(1, System.nanoTime() - transfer[0]);
        totalBytes += transfer[1];
        totalNanos += nanos;
        long bitrateEstimate = totalBytes * 8 * 1_000_000_000L / totalNanos;
        for (Pair<Handler, EventListener> p : listeners) {
            p.first.post(() -> p.second.onBandwidthSample((int) (nanos / 1_000_000), transfer[1], bitrateEstimate));
        }
    }
}
