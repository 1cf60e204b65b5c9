// Stand-in for the QuickMark watermark view (com.dorsafen.nxg.quickmarkview, a vendor library). The real view fetches
// watermark blobs from its server (pull mode) or takes pushed ones, and draws the mark over the video. This one
// keeps the two modes' rules and hands pushed blobs to the blob saver, but contacts no server and draws nothing.
package com.dorsafen.nxg.quickmarkview;

import android.content.Context;
import android.view.View;

import java.util.UUID;

public class QuickMarkView extends View {
    private final boolean pushMode;
    private final BlobSaver blobSaver;
    private final String surfaceId = UUID.randomUUID().toString();
    private String token;
    private boolean started;
    private boolean timelinePaused;

    /** Push mode: the application hands in the blobs. */
    public QuickMarkView(Context context, SignatureCalculator signatureCalculator, BlobSaver blobSaver,
                         QMErrorListener errorListener, QMMessageListener messageListener)
            throws BadParameterException {
        super(context);
        if (signatureCalculator == null || blobSaver == null) {
            throw new BadParameterException("signature calculator and blob saver are required");
        }
        this.pushMode = true;
        this.blobSaver = blobSaver;
    }

    /** Pull mode: the view fetches the blobs from serverUrl with the token and API key. */
    public QuickMarkView(Context context, String serverUrl, String token, String apiKey,
                         SignatureCalculator signatureCalculator, BlobSaver blobSaver,
                         QMErrorListener errorListener, QMMessageListener messageListener)
            throws BadParameterException {
        super(context);
        if (serverUrl == null || serverUrl.isEmpty() || apiKey == null || signatureCalculator == null
                || blobSaver == null) {
            throw new BadParameterException("server URL, API key, signature calculator and blob saver are required");
        }
        this.pushMode = false;
        this.blobSaver = blobSaver;
        this.token = token;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void setToken(String token) throws BadParameterException, ForbiddenMethodException, StartFailedException {
        if (pushMode) {
            throw new ForbiddenMethodException("setToken is for pull mode");
        }
        if (token == null || token.isEmpty()) {
            throw new BadParameterException("empty token");
        }
        this.token = token;
    }

    public void start() throws ForbiddenMethodException, StartFailedException {
        if (!pushMode && (token == null || token.isEmpty())) {
            throw new StartFailedException("no token");
        }
        started = true;
    }

    public void pauseTimeline() {
        timelinePaused = true;
    }

    public void resumeTimeline() {
        timelinePaused = false;
    }

    public void close() {
        started = false;
    }

    public void updateBlob(byte[] blob, boolean useExistingTimeline) throws ForbiddenMethodException, BlobParsingException {
        if (!pushMode) {
            throw new ForbiddenMethodException("updateBlob is for push mode");
        }
        if (blob == null || blob.length == 0) {
            throw new BlobParsingException("empty blob");
        }
        blobSaver.saveBlob(blob);
    }

    public String getSurfaceId() {
        return surfaceId;
    }
}
