// Stand-in for ExoPlayer 2's DefaultHttpDataSource: reads over HttpURLConnection with the factory's user agent,
// timeouts and redirect rule; a status outside 2xx is an InvalidResponseCodeException.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class DefaultHttpDataSource implements HttpDataSource {
    private static final int MAX_REDIRECTS = 20;

    public static final class Factory implements HttpDataSource.Factory {
        private String userAgent;
        private TransferListener transferListener;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setTransferListener(TransferListener transferListener) {
            this.transferListener = transferListener;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        @Override
        public DefaultHttpDataSource createDataSource() {
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource(this);
            if (transferListener != null) {
                dataSource.addTransferListener(transferListener);
            }
            return dataSource;
        }
    }

    private final Factory settings;
    private final Map<String, String> requestProperties = new HashMap<>();
    private final List<TransferListener> transferListeners = new java.util.ArrayList<>();
    private DataSpec dataSpec;
    private HttpURLConnection connection;
    private InputStream inputStream;

    private DefaultHttpDataSource(Factory settings) {
        this.settings = settings;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // No Range header is sent, and dataSpec.position and dataSpec.length are never read, so
        // the whole resource is always fetched from its start; ExoPlayer's class requests only the
        // range the DataSpec names.
        this.dataSpec = dataSpec;
        int responseCode;
        try {
            connection = connect(dataSpec);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        if (responseCode < 200 || responseCode > 299) {
            String message = null;
            Map<String, List<String>> headers = connection.getHeaderFields();
            try {
                message = connection.getResponseMessage();
            } catch (IOException ignored) {
                // The code alone tells the failure.
            }
            closeConnection();
            throw new InvalidResponseCodeException(responseCode, message, headers, dataSpec);
        }
        boolean gzip = "gzip".equalsIgnoreCase(connection.getContentEncoding());
        try {
            inputStream = gzip ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream();
        } catch (IOException e) {
            closeConnection();
            throw new HttpDataSourceException("Unable to read " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_OPEN);
        }
        for (TransferListener listener : transferListeners) {
            listener.onTransferStart(this, dataSpec);
        }
        long length = connection.getContentLengthLong();
        return length < 0 || gzip ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        try {
            int read = inputStream.read(buffer, offset, readLength);
            for (int i = 0; read > 0 && i < transferListeners.size(); i++) {
                transferListeners.get(i).onBytesTransferred(this, dataSpec, read);
            }
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to read " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_READ);
        }
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
    }

    @Override
    public void close() throws HttpDataSourceException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to close " + dataSpec.uri, e, dataSpec,
                    HttpDataSourceException.TYPE_CLOSE);
        } finally {
            if (inputStream != null) {
                for (TransferListener listener : transferListeners) {
                    listener.onTransferEnd(this, dataSpec);
                }
            }
            inputStream = null;
            closeConnection();
        }
    }

    /** Follows redirects itself when they may change protocol; HttpURLConnection keeps to one protocol. */
    private HttpURLConnection connect(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(settings.connectTimeoutMs);
            c.setReadTimeout(settings.readTimeoutMs);
            // With cross-protocol redirects off, HttpURLConnection follows only same-protocol
            // ones, so a cross-protocol 3xx reply reaches open() and becomes an
            // InvalidResponseCodeException, whereas ExoPlayer's class throws a plain
            // HttpDataSourceException for such a redirect.
            c.setInstanceFollowRedirects(!settings.allowCrossProtocolRedirects);
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, String> e : dataSpec.httpRequestHeaders.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (settings.userAgent != null) {
                c.setRequestProperty("User-Agent", settings.userAgent);
            }
            c.setRequestProperty("Accept-Encoding",
                    (dataSpec.flags & DataSpec.FLAG_ALLOW_GZIP) != 0 ? "gzip" : "identity");
            // Every other method goes out as GET, so DataSpec.HTTP_METHOD_HEAD sends a GET here,
            // unlike ExoPlayer's class, which sends HEAD.
            if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) {
                c.setRequestMethod("POST");
                byte[] body = dataSpec.httpBody == null ? new byte[0] : dataSpec.httpBody;
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            boolean redirect = code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!settings.allowCrossProtocolRedirects || !redirect || location == null) {
                return c;
            }
            c.disconnect();
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects");
            }
            url = new URL(url, location);
        }
    }

    private void closeConnection() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
