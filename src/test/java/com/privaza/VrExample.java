package com.privaza;

import android.content.Context;

import com.dorsafen.uk.jado.TestHost;
import com.dorsafen.ybvr.YBVRHost;
import com.google.gvr.exoplayersupport.DefaultVideoPlayerFactory;
import com.google.gvr.exoplayersupport.sample.VideoExoPlayer;
import com.privaza.ybvranalytics.YBVRReporterHelper;
import com.privaza.ybvrlib.YBVRConfigManager;
import com.privaza.ybvrlib.YBVRLocalVideoServer;
import com.privaza.ybvrlib.YBVRUnityConfigBridge;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AnalyticsServer;

/**
 * The 360 SDK's own calls that no React Native method makes (README: "360° video"), run as the start runs (not a
 * test: surefire's default includes leave it out). The analytics server stand-in listens where the packaged config
 * points (localhost:9200) and the app boots; a stream served from this machine plays through the SDK's player factory
 * while the reporter samples it; then the Unity bridge answers and the SDK's video server serves a range of a file
 * of the app's folder.
 */
@RunWith(RobolectricTestRunner.class)
public class VrExample {

    @Test
    public void start() throws Exception {
        AnalyticsServer analytics = AnalyticsServer.start(9200);
        TestHost.boot(null);
        Context app = RuntimeEnvironment.getApplication();
        String url = YBVRHost.url("/stream.mpd");
        YBVRConfigManager.setConfigObject("analyticsBufferSize", 2);
        DefaultVideoPlayerFactory factory = new DefaultVideoPlayerFactory();
        VideoExoPlayer player = (VideoExoPlayer) factory.createPlayer(app);
        factory.createRendererBuilder(app, 0, url, "1", "YBVR", false).init(player, 4096);
        YBVRReporterHelper reporter = new YBVRReporterHelper();
        reporter.setContext(app);
        reporter.setPlayer(player);
        reporter.startMonitoring(url, "example-user");
        YBVRHost.waitFor(() -> analytics.bulks.size() >= 2);
        reporter.stopMonitoring();
        factory.destroyPlayer(player);

        YBVRUnityConfigBridge bridge = YBVRUnityConfigBridge.getInstance(app, "sdk-android", "android", "", 2, "example-user");
        System.out.println("bridge device " + bridge.getDeviceCharacteristics() + ", shared experience "
                + bridge.getSharedExperienceInternalConfig());

        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "YBVR");
        folder.mkdirs();
        Files.writeString(new File(folder, "clip.mp4").toPath(), "0123456789");
        YBVRLocalVideoServer.getServer().start();
        HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:9287/clip.mp4").openConnection();
        get.setRequestProperty("Range", "bytes=2-5");
        System.out.println("video server " + get.getResponseCode() + " " + get.getHeaderField("Content-Range") + " "
                + new String(get.getInputStream().readAllBytes()));
    }
}
