/*
 * Answers MediaDrm provisioning and key requests by posting them over HTTP and returning the
 * response body. Provisioning puts the request data in the URL's query and sends no body. Key
 * requests send the data as the POST body to the request's own URL. Both use post, which opens one
 * connection per call, writes, checks the status, reads the reply and disconnects.
 */
package com.google.gvr.exoplayersupport.sample;

import android.media.MediaDrm;

import com.google.android.exoplayer.d.bSbq;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Sends Widevine provisioning and licence requests for a content of a provider to the URLs the DRM gives in each
 * request, and returns the server's answer.
 */
public class WidevineTestMediaDrmCallback implements bSbq.MediaDrmCallback {

    private final String contentId;
    private final String providerId;

    public WidevineTestMediaDrmCallback(String contentId, String providerId) {
        this.contentId = contentId;
        this.providerId = providerId;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        // The request data goes into the query as UTF-8 text, so post is given a null body.
        return post(request.getDefaultUrl() + "&signedRequest=" + new String(request.getData(), "UTF-8"), null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        String url = request.getDefaultUrl();
        // A missing or empty URL fails before any connection opens; contentId and providerId only
        // label this error.
        if (url == null || url.isEmpty()) {
            throw new IOException("No licence URL for content " + contentId + " of " + providerId);
        }
        return post(url, request.getData());
    }

    private static byte[] post(String url, byte[] data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output is enabled only when there is a body to write, so a provisioning call posts
            // with no content.
            connection.setDoOutput(data != null);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (data != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(data);
                }
            }
            // Any status outside 200–299 fails: 204 / 100 = 2 passes, but 302 / 100 = 3 throws.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            // The reply is read in 4096-byte chunks until end of stream, so a body of any length
            // comes back whole.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, n);
                }
            }
            return answer.toByteArray();
        } finally {
            // Runs on success and on every throw, so each call frees its connection.
            connection.disconnect();
        }
    }
}
