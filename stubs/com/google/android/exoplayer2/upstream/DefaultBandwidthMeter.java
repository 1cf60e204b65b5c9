// Stand-in for ExoPlayer 2's DefaultBandwidthMeter: the data sources it is given to report their transfers to it,
// and it sends samples of its estimate to its listeners, each on its handler.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import java.util.List;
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
}
