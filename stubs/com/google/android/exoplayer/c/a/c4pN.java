// Stand-in for ExoPlayer 1's DASH UTCTiming resolver (scrambled to c.a.c4pN), written from its callers in this
// project and the DASH UTCTiming schemes: direct (the value is the time) and http-iso / http-xsdate (the value is a
// URL that answers with the time).
package com.google.android.exoplayer.c.a;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.i.XdJ4;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class c4pN {

    /** Receives the result on the looper of the thread that asked. */
    public interface Dt5m {
        void onTimestampResolved(aKYo utcTiming, long elapsedRealtimeOffset);

        void onTimestampError(aKYo utcTiming, IOException e);
    }

    private c4pN() {
    }

    /**
     * Resolves the server time of timing and reports the offset between it and this device's elapsed realtime clock
     * at timingElementElapsedRealtime.
     */
    public static void e8UM(final XdJ4 dataSource, final aKYo timing, final long timingElementElapsedRealtime,
            final Dt5m callback) {
        Looper looper = Looper.myLooper();
        final Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(() -> {
            try {
                long serverTimeMs;
                if (timing.schemeIdUri.contains(":direct:")) {
                    serverTimeMs = DTIs.dateTimeMs(timing.value);
                } else if (timing.schemeIdUri.contains(":http-iso:") || timing.schemeIdUri.contains(":http-xsdate:")) {
                    serverTimeMs = DTIs.dateTimeMs(read(dataSource, timing.value).trim());
                } else {
                    throw new IOException("Unsupported UTCTiming scheme " + timing.schemeIdUri);
                }
                if (serverTimeMs == -1) {
                    throw new IOException("Unreadable time in " + timing);
                }
                final long offset = serverTimeMs - timingElementElapsedRealtime;
                handler.post(() -> callback.onTimestampResolved(timing, offset));
            } catch (final IOException e) {
                handler.post(() -> callback.onTimestampError(timing, e));
            }
        }, "UtcTimingResolver").start();
    }

    private static String read(XdJ4 dataSource, String url) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            dataSource.open(Uri.parse(url), 0, -1);
            int n;
            while ((n = dataSource.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            dataSource.close();
        }
        return out.toString("UTF-8");
    }
}
