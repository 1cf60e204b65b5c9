// Stand-in for ExoPlayer 1's DefaultUriDataSource (scrambled to i.c4pN), written from its callers in this project:
// reads http(s) URLs with the given user agent (an HTTP error status is an IOException) and local files, and reports
// each transfer to the bandwidth meter.
package com.google.android.exoplayer.i;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class c4pN implements XdJ4 {

    private final pC0P transferListener;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;

    private HttpURLConnection connection;
    private InputStream stream;
    private String uri;

    public c4pN(Context context, pC0P transferListener, String userAgent, boolean allowCrossProtocolRedirects) {
        this.transferListener = transferListener;
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(Uri uri, long position, long length) throws IOException {
        String scheme = uri.getScheme();
        long available;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            // HttpURLConnection does not follow redirects that change protocol. Such a redirect
            // therefore ends below as a 3xx error even when allowCrossProtocolRedirects is true;
            // ExoPlayer follows it.
            connection.setInstanceFollowRedirects(true);
            if (position != 0 || length != -1) {
                connection.setRequestProperty("Range",
                        "bytes=" + position + "-" + (length == -1 ? "" : position + length - 1));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                connection.disconnect();
                connection = null;
                throw new IOException("HTTP " + status + " for " + uri);
            }
            if (!allowCrossProtocolRedirects && !scheme.equals(connection.getURL().getProtocol())) {
                connection.disconnect();
                connection = null;
                throw new IOException("Cross-protocol redirect from " + uri);
            }
            stream = connection.getInputStream();
            this.uri = connection.getURL().toString();
            available = connection.getContentLengthLong();
        } else {
            // Any scheme other than http(s) is read as a local path here. ExoPlayer opens asset
            // and content URIs through their own sources, and local reads run to the file's end,
            // ignoring length.
            String path = "file".equals(scheme) ? uri.getPath() : uri.toString();
            stream = new FileInputStream(path);
            stream.skip(position);
            this.uri = uri.toString();
            available = stream.available();
        }
        if (transferListener != null) {
            transferListener.onTransferStart();
        }
        return length != -1 ? length : available;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = stream.read(buffer, offset, length);
        if (n > 0 && transferListener != null) {
            transferListener.onBytesTransferred(n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } finally {
            stream = null;
            uri = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (transferListener != null) {
                transferListener.onTransferEnd();
            }
        }
    }

    @Override
    public String getUri() {
        return uri;
    }
}
