/*
 * Writes a 48-byte MP4 whose movie header gives timescale 1000 and duration 1500, once as a plain
 * cache file and once as an entry of a zip-format OBB. Each copy is played through the default
 * factory's renderer builder until the player reaches the ended state, and both the file path and
 * the jar URL must report the same duration.
 */
package com.google.gvr.exoplayersupport.sample;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorsafen.ybvr.YBVRHost;
import com.google.android.exoplayer.ExoPlayer;
import com.google.gvr.exoplayersupport.DefaultVideoPlayerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExtractorRendererBuilderTest {

    @Test
    public void aLocalMp4OrOneInAnObbPlaysToTheEndOfItsMovieHeadersDuration() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // ftyp, then moov holding mvhd (version 0): timescale 1000, duration 1500
        byte[] mp4 = ByteBuffer.allocate(48).putInt(12).put("ftypisom".getBytes()).putInt(36).put("moov".getBytes())
                .putInt(28).put("mvhd".getBytes()).putInt(0).putLong(0).putInt(1000).putInt(1500).array();
        // The clip is a 12-byte ftyp box and a 36-byte moov box; its 28-byte mvhd holds 8 header
        // bytes, 4 of version and flags, 8 of times, then the timescale and the duration.
        File file = new File(app.getCacheDir(), "clip.mp4");
        Files.write(file.toPath(), mp4);
        File obb = new File(app.getCacheDir(), "main.1.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("clip.mp4"));
            zip.write(mp4);
        }
        // A streaming type other than DASH's 0 plays the URL as a local file.
        DefaultVideoPlayerFactory factory = new DefaultVideoPlayerFactory();
        for (String path : new String[] {file.getPath(), "jar:" + obb.toURI() + "!/clip.mp4"}) {
            VideoExoPlayer player = (VideoExoPlayer) factory.createPlayer(app);
            factory.createRendererBuilder(app, 1, path, "1", "local", false).init(player, 0);
            // The duration is read only once playback has ended, after the whole clip has been
            // read.
            YBVRHost.waitFor(() -> player.getPlaybackState() == ExoPlayer.STATE_ENDED);
            // 1500 units at a timescale of 1000 is 1.5 s, which getDuration reports as 1500
            // milliseconds.
            assertEquals(path, 1500, player.getDuration());
            factory.destroyPlayer(player);
        }
    }
}
