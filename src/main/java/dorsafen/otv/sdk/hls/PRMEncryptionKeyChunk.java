package dorsafen.otv.sdk.hls;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.chunk.DataChunk;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import dorsafen.otv.sdk.OTVLog;

/**
 * A {@link Chunk} that uses a {@link DataSource} to read a data.
 */
@SuppressWarnings("WeakerAccess")
public final class PRMEncryptionKeyChunk extends DataChunk {
    private static final String TAG = "PRMEncryptionKeyChunk";

    /**
     * Creates an instance.
     *
     * @param dataSource         The {@link DataSource} from which the data should be loaded.
     * @param dataSpec           The {@link DataSpec} specifying the data to be loaded.
     * @param trackFormat        See {@link #trackFormat}.
     * @param trackSelectionReason    See {@link #trackSelectionReason}.
     * @param trackSelectionData      See {@link #trackSelectionData}.
     * @param data                An optional recycled array that can be used as a holder for the data.
     * @param encryptedKeyId      Encrypted key file id (not used).
     */
    public PRMEncryptionKeyChunk(
            DataSource dataSource,
            DataSpec dataSpec,
            Format trackFormat,
            int trackSelectionReason,
            Object trackSelectionData,
            byte[] data,
            String encryptedKeyId) {
        // The 3 is passed through as DataChunk's type argument. encryptedKeyId is accepted but
        // never stored or read.
        super(dataSource, dataSpec, 3, trackFormat, trackSelectionReason,
                trackSelectionData, data);

        OTVLog.i(TAG, "Enter & Leave");
    }

    /**
     * The loaded bytes are discarded. Loading this chunk only drives the data source read, and
     * nothing is kept from it.
     */
    @Override
    protected void consume(byte[] data, int limit) {
        // Do nothing
    }
}
