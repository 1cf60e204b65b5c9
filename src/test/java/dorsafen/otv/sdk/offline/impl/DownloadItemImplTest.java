/*
 * Unit-tests the download item logic through an HlsDownloadItemImpl wrapped around one shared item
 * "u1", with a listener that appends each state it is told into told. The tests cover how download
 * exceptions become error codes, which stream keys a bitrate cap selects, and which state changes
 * reach the listener. Every helper call builds a new impl over the same item, so each error or
 * stream key result overwrites the one before.
 */
package dorsafen.otv.sdk.offline.impl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.system.ErrnoException;
import android.system.OsConstants;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.offline.database.DownloadRepository;

@RunWith(RobolectricTestRunner.class)
public class DownloadItemImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final OTVDownloadItem item = new OTVDownloadItem("u1", "http://h/master.m3u8", 0);
    private final List<OTVDownloadState> told = new ArrayList<>();

    @Test
    public void downloadFailuresMapToErrorCodes() {
        // Results read "what/extra": HTTP 403 gives -1001 and 404 gives -1002 under -1000, other
        // codes give plain -1000, and an HttpDataSourceException that is not an invalid response
        // code gives -1003.
        assertEquals("-1000/-1001", failure(new HttpDataSource.InvalidResponseCodeException(403, null, null, null)));
        assertEquals("-1000/-1002", failure(new HttpDataSource.InvalidResponseCodeException(404, null, null, null)));
        assertEquals("-1000/-1000", failure(new HttpDataSource.InvalidResponseCodeException(500, null, null, null)));
        assertEquals("-1000/-1003", failure(new HttpDataSource.HttpDataSourceException("x", null, null, 1)));
        assertEquals("-4000/-4001", failure(new ParserException("x")));
        assertEquals("-4000/-4002", failure(new DownloadHelper.LiveContentUnsupportedException()));
        // ENOSPC sits two causes deep, inside an IOException inside the sink exception, and is
        // still mapped to the disk error -2000/-2001.
        assertEquals("-2000/-2001", failure(new CacheDataSink.CacheDataSinkException(
                new IOException(new ErrnoException("write", OsConstants.ENOSPC)))));
        // An IOException of no recognised kind maps to -10000 with extra 0.
        assertEquals("-10000/0", failure(new IOException("x")));
    }

    @Test
    public void startTakesTheHighestVideoWithinTheCapElseTheLowestWithEveryAudio() {
        // With video keys at 800k, 1.2M and 2M: a 1.5M cap takes 1.2M (0.0.1); a cap of 100 fits
        // none, so the lowest, 800k (0.0.0), is taken; -1 takes the highest, 2M (0.0.2). The audio
        // key is added every time.
        assertEquals("0.0.1,0.1.0", chosen(1_500_000));
        assertEquals("0.0.0,0.1.0", chosen(100));
        assertEquals("0.0.2,0.1.0", chosen(-1));
    }

    @Test
    public void eachStateIsToldOnceAndNothingFollowsRemoval() {
        DownloadItemImpl impl = impl(null);
        item.mLocalURI = context.getCacheDir() + "/offline/u1";
        // Pausing and resuming an item that never started tell the listener nothing, the repeated
        // PREPARED is told once, and RUNNING after removal is not told.
        impl.pauseDownload();
        impl.resumeDownload();
        impl.updateState(OTVDownloadState.STATE_PREPARED);
        impl.updateState(OTVDownloadState.STATE_PREPARED);
        impl.removeDownload();
        impl.updateState(OTVDownloadState.STATE_RUNNING);
        assertEquals("[STATE_PREPARED, STATE_REMOVED]", told.toString());
    }

    private String failure(IOException e) {
        impl(null).handleDownloadException(e);
        return item.getError().what() + "/" + item.getError().extra();
    }

    private String chosen(int maxBitrate) {
        // A downloader that does nothing lets startDownload record the chosen keys without
        // fetching anything.
        DownloadItemImpl impl = impl(new Downloader() {
            @Override
            public void download(ProgressListener progressListener) {
            }

            @Override
            public void cancel() {
            }
        });
        // Keys are inserted out of bitrate order, so the expected results do not rest on insertion
        // order.
        impl.mVideoBitrateStreamKeyMap.put(2_000_000, new StreamKey(0, 0, 2));
        impl.mVideoBitrateStreamKeyMap.put(800_000, new StreamKey(0, 0, 0));
        impl.mVideoBitrateStreamKeyMap.put(1_200_000, new StreamKey(0, 0, 1));
        impl.mAudioStreamKeys.add(new StreamKey(0, 1, 0));
        impl.startDownload(maxBitrate);
        return item.getAsset().getStreamKeys();
    }

    private DownloadItemImpl impl(Downloader downloader) {
        OTVDownloadListener listener = new OTVDownloadListener() {
            @Override
            public void onDownloadAdded(OTVDownloadItem item) {
            }

            @Override
            public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {
                told.add(state);
            }
        };
        return new HlsDownloadItemImpl(context, item, listener, new DownloadRepository(context), null, null,
                downloader);
    }
}
