/*
 * Walks through the player SDK's calls in one Robolectric run, printing what each call produces.
 * It first downloads the HLS stream and follows its progress through a download-state listener,
 * whose latest state the later waits read. It then stops the server and plays the downloaded item
 * from local storage. Finally it serves the media again, plays the DASH stream with a thumbnail
 * listener and prints the tiles and playback statistics. OTVVideoViewJobsTest.serve provides each
 * server, and InsightExample's step and pass print each step and wait on its conditions.
 */
package dorsafen.otv.sdk;

import static dorsafen.insight.agent.InsightExample.pass;
import static dorsafen.insight.agent.InsightExample.step;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dorsafen.otv.sdk.offline.OTVDownloadItem;
import dorsafen.otv.sdk.offline.OTVDownloadListener;
import dorsafen.otv.sdk.offline.OTVDownloadManager;
import dorsafen.otv.sdk.offline.OTVDownloadState;
import dorsafen.otv.sdk.thumbnail.IOTVThumbnailListener;
import dorsafen.otv.sdk.thumbnail.OTVThumbnail;
import dorsafen.otv.sdk.thumbnail.OTVThumbnailView;

/**
 * The player SDK's own calls (README: "The player SDK's own calls"), run like the start (not a test: surefire's
 * default includes leave it out):
 *   mvn -q test -Dtest=PlayerExample 2>/dev/null
 * It serves src/test/resources/media from this machine (the DASH image set's segments get a 4x3 sprite sheet), downloads
 * the 12 s HLS stream with OTVDownloadManager, printing its state changes and progress, stops the server and plays the
 * downloaded item. Then a thumbnail listener on the DASH stream gets the sprite sheets cut into tiles, seekTime shows
 * the tile of a time, and the stream plays for the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void example() throws Exception {
        HttpServer server = OTVVideoViewJobsTest.serve();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        // Holds the latest state the listener reported; a one-element array so the anonymous
        // listener can write to it.
        OTVDownloadState[] told = {null};
        OTVDownloadManager downloads = new OTVDownloadManager(RuntimeEnvironment.getApplication());
        downloads.registerDownloadStateListener(new OTVDownloadListener() {
            public void onDownloadAdded(OTVDownloadItem item) {
                System.out.println("download added " + item.getURI());
            }

            public void onDownloadStateChange(OTVDownloadItem item, OTVDownloadState state) {
                told[0] = state;
                System.out.println("download " + state + ", progress " + item.getDownloadProgress() + " %, "
                        + item.getBytesDownloaded() + " bytes");
            }
        });
        step("registerDownload " + base + "master.m3u8");
        // registerDownload returns a UUID, which is turned into the item whose state and files the
        // rest of the example uses.
        OTVDownloadItem item = downloads.getDownloadByUUID(downloads.registerDownload(base + "master.m3u8", null));
        // The download must reach STATE_PREPARED before startDownload is called.
        pass(10000, () -> told[0] == OTVDownloadState.STATE_PREPARED);
        step("startDownload, any bitrate");
        // -1 as the bitrate argument, per the step text, accepts any bitrate.
        downloads.startDownload(item.getUUID(), -1);
        pass(10000, () -> told[0] == OTVDownloadState.STATE_COMPLETED);
        System.out.println("asset " + item.getAsset().getDuration() + " s, stream keys " + item.getAsset().getStreamKeys()
                + ", in " + item.getLocalURI());

        step("the server is down; setVideoPathFromDownloadItem, start");
        // With the server stopped, the playback below can only read the downloaded files.
        server.stop(0);
        OTVVideoView view = new OTVVideoView(RuntimeEnvironment.getApplication());
        boolean[] prepared = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setOnCompletionListener(mp -> System.out.println("completed"));
        view.setVideoPathFromDownloadItem(item);
        pass(5000, () -> prepared[0]);
        view.start();
        // Three rounds, each printing the position after a 1000 ms pass call.
        for (int i = 0; i < 3; i++) {
            pass(1000, () -> false);
            System.out.println("position " + view.getCurrentPosition() + " of " + view.getDuration() + " ms");
        }
        view.stopPlayback();

        // A new server can listen on a different port, so `base` is rebuilt from it.
        server = OTVVideoViewJobsTest.serve();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        step("setThumbnailListener, setVideoPath " + base + "clear.mpd");
        OTVThumbnailView[] thumbnails = {null};
        view.setThumbnailListener(new IOTVThumbnailListener() {
            public void preparing() { System.out.println("thumbnails preparing"); }
            public void error(int error) { System.out.println("thumbnails error " + error); }
            public void prepared(OTVThumbnailView thumbnailView) { thumbnails[0] = thumbnailView; }
            public void noThumbnails() { System.out.println("no thumbnails"); }
        }, 10000);
        // Cleared so that the wait below sees the DASH stream being prepared, not the earlier
        // offline playback.
        prepared[0] = false;
        view.setVideoPath(base + "clear.mpd");
        // Both the thumbnail view and the player's preparation must be ready before tiles are
        // read.
        pass(10000, () -> thumbnails[0] != null && prepared[0]);
        StringBuilder starts = new StringBuilder();
        for (OTVThumbnail tile : thumbnails[0].getThumbnails()) starts.append(' ').append(tile.getStartTime());
        System.out.println("thumbnails prepared: " + thumbnails[0].getThumbnails().size() + " tiles, from ms" + starts);
        // Times at the start, the middle and just before the 12 s end of the stream.
        for (long time : new long[] {0, 5000, 11900}) {
            thumbnails[0].seekTime(time);
            Bitmap shown = ((BitmapDrawable) thumbnails[0].getDrawable()).getBitmap();
            System.out.printf("seekTime %d: a %dx%d tile, colour #%06x%n", time, shown.getWidth(), shown.getHeight(),
                    shown.getPixel(80, 60) & 0xffffff);
        }
        step("start, 2 s");
        view.start();
        pass(2000, () -> false);
        // Read after 2 s of playback so that the bitrate, resolution and byte count reflect the
        // stream actually played.
        System.out.println("statistics: " + view.getPlaybackStatistics().getStreamBitrate() + " bit/s, "
                + view.getPlaybackStatistics().getResolution().first + "x" + view.getPlaybackStatistics().getResolution().second
                + ", " + view.getNetworkStatistics().getUsage().getBytesDownloaded() + " bytes downloaded");
        view.stopPlayback();
        server.stop(0);
    }
}
