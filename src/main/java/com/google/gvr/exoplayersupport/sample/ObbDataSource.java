/*
 * A data source whose open connects through java.net.URL, skips to the requested byte and returns
 * how many bytes remain to read. read then pulls from that stream, and close releases it. The
 * bandwidth meter hears of every open, of each positive read and of one end per close, so calls
 * must come as open, reads, close.
 */
package com.google.gvr.exoplayersupport.sample;

import android.net.Uri;

import com.google.android.exoplayer.i.UxZm;
import com.google.android.exoplayer.i.pC0P;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads media packed in an OBB (an expansion archive) through a "jar:file:<obb>!/<entry>" URI, and reports the
 * transfer to the bandwidth meter.
 */
public class ObbDataSource implements UxZm {

    private final pC0P bandwidthMeter;
    private InputStream stream;

    public ObbDataSource(pC0P bandwidthMeter) {
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    public long open(Uri uri, long position, long length) throws IOException {
        // A jar: URL makes the JDK open the entry inside the archive file named in it.
        URLConnection connection = new URL(uri.toString()).openConnection();
        stream = connection.getInputStream();
        stream.skip(position);
        bandwidthMeter.onTransferStart();
        // A length the caller gives takes precedence: asking for 4096 bytes returns 4096 without
        // looking at the entry's size.
        if (length != -1) {
            return length;
        }
        long total = connection.getContentLength();
        // For a 10000-byte entry opened at position 4000 this returns 6000; when the size is
        // unknown (-1), the result stays -1.
        return total != -1 ? total - position : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = stream.read(buffer, offset, length);
        // At the end of the stream n is -1, and a 0-byte read reports nothing; neither counts as
        // transferred.
        if (n > 0) {
            bandwidthMeter.onBytesTransferred(n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            // Nulled so that a second close does nothing and onTransferEnd fires once per open.
            stream = null;
            bandwidthMeter.onTransferEnd();
        }
    }
}
