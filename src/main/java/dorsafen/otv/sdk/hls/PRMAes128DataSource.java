/*
 * Wraps an upstream DataSource so that each segment is fetched in full, decrypted by the shared
 * PRMDecryptor with the key URL and IV, and then served from memory. open must run first: it
 * buffers the whole upstream response, decrypts it and reports the decrypted length. read copies
 * from that buffer at a moving offset until it is used up. close releases upstream and resets the
 * buffer and offset so the instance can be opened again. URI, headers and transfer listeners pass
 * straight to upstream.
 */
package dorsafen.otv.sdk.hls;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.StatsDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

/**
 * {@link DataSource} that reads the whole upstream data and decrypts it with the current {@link PRMDecryptor}.
 */
public class PRMAes128DataSource implements DataSource {
    private static final String TAG = "PRMAes128DataSource";

    private final DataSource mUpstream;
    private Uri mKeyUrl;
    private final byte[] mEncryptionIv;
    /**
     * Decrypted bytes of the current open; null before open and after close.
     */
    private byte[] mDecodedData = null;
    /**
     * Read position in mDecodedData, advanced by read and reset by close.
     */
    private int mOffset = 0;

    public PRMAes128DataSource(DataSource upstream, DataSpec dataSpec, Uri keyUrl, byte[] encryptionIv) {
        OTVLog.i(TAG, "Enter - URI = " + dataSpec.uri);
        printIVArray(encryptionIv);
        this.mUpstream = upstream;
        this.mKeyUrl = keyUrl;
        this.mEncryptionIv = encryptionIv;
        OTVLog.i(TAG, "Leave");
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        mUpstream.addTransferListener(transferListener);
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        OTVLog.i(TAG, "Enter - DataSpec URI = " + dataSpec.uri);

        byte[] responseData;
        // The stream opens upstream with dataSpec, so the full response is held in memory before
        // decryption.
        DataSourceInputStream inputStream = new DataSourceInputStream(mUpstream, dataSpec);
        try {
            // call Util.toByteArray to read data from DataSourceInputStream
            responseData = Util.toByteArray(inputStream);
            OTVLog.d(TAG, "responseData.length = " + responseData.length);
        } catch (IOException exception) {
            OTVLog.e(TAG, "Leave - IOException = " + exception.getMessage());
            throw exception;
        }

        // The factory creates the decryptor once and shares it until it is released.
        PRMDecryptor decryptor = PRMDecryptorFactory.getDecryptor();
        mDecodedData = decryptor.decryptData(responseData, mKeyUrl.toString(), mEncryptionIv);
        // An empty decryption result reports an unknown length rather than zero.
        if (mDecodedData.length > 0) {
            OTVLog.d(TAG, "Leave - Decoded data length = " + mDecodedData.length);
            return mDecodedData.length;
        } else {
            OTVLog.d(TAG, "Leave - Data not ready yet...");
            return C.LENGTH_UNSET;
        }
    }

    @Override
    public final int read(byte[] buffer, int offset, int readLength) {
        if (readLength == 1) {
            OTVLog.w(TAG, "readLength == 1, this is wild ...");
        }

        if (mDecodedData == null) {
            // Data is not decrypted yet, so nothing can be read.
            OTVLog.d(TAG, "Leave - return 0 as not data is not decrypted yet");
            // Returning 0 here is distinct from end of input, so callers do not treat the segment
            // as finished.
            return 0;
        }

        int remaining = mDecodedData.length - mOffset;
        if (remaining <= 0) {
            OTVLog.i(TAG, "Leave - return -1 as end of this segment ...");
            return C.RESULT_END_OF_INPUT;
        }

        // With 100 decrypted bytes, offset 90 and readLength 32, 10 bytes are copied and the next
        // call returns end of input.
        int bytesRead = Math.min(readLength, remaining);
        System.arraycopy(mDecodedData, mOffset, buffer, offset, bytesRead);
        mOffset += bytesRead;

        return bytesRead;
    }

    @Override
    public final Uri getUri() {
        return mUpstream.getUri();
    }

    @Override
    public final Map<String, List<String>> getResponseHeaders() {
        return mUpstream.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        OTVLog.i(TAG, "Enter with uri = " + getUri());

        if (mUpstream instanceof StatsDataSource && mDecodedData != null) {
            StatsDataSource ds = (StatsDataSource) mUpstream;
            // Compares the upstream byte count with the decrypted length and only logs when they
            // differ.
            if (ds.getBytesRead() != mDecodedData.length) {
                OTVLog.w(TAG, "Close stream with unread data = " + (mDecodedData.length - ds.getBytesRead()) + " bytes");
            }
        }

        mUpstream.close();
        // Clearing the buffer and offset lets a later open start from the beginning.
        mDecodedData = null;
        mOffset = 0;
        OTVLog.i(TAG, "Leave");
    }

    private void printIVArray(byte[] iv) {
        OTVLog.d(TAG, "IV length = " + iv.length);
        StringBuilder sb = new StringBuilder("IV =");
        for (byte b : iv) {
            sb.append(" ").append(b);
        }
        OTVLog.d(TAG, sb.toString());
    }
}
