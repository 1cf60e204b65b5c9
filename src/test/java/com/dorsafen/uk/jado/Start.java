package com.dorsafen.uk.jado;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.LicenceServer;

/**
 * The start (not a test: surefire's default includes leave it out). It boots the app, optionally with a deep link
 * (-Duri) or extras (-Dextras, a JSON object of strings), then plays the app's JavaScript from the file of calls
 * -Dcalls, one a line (# starts a comment), printing each line, then each callback, promise value and event:
 *   Module.method [json args]    a @ReactMethod; a Callback or Promise argument takes any placeholder, e.g. 0
 *   view Name tag {json props}   creates a view of that manager with the id tag
 *   wait ms                      lets ms pass, in real time and on the main looper's clock
 *   resume | pause | stop        the activity's lifecycle
 * The licence server stand-in listens where res/raw/platformconfig points (port 8700); the device's Widevine comes
 * from the shadow that robolectric.properties gives every run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent intent = null;
        String uri = System.getProperty("uri");
        String extras = System.getProperty("extras");
        if (uri != null || extras != null) {
            intent = new Intent(uri != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN, uri != null ? Uri.parse(uri) : null);
            JSONObject json = new JSONObject(extras != null ? extras : "{}");
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                intent.putExtra(key, json.getString(key));
            }
        }
        LicenceServer licenceServer = new LicenceServer(LicenceServer.DEFAULT_PORT);
        ActivityController<MainActivity> controller = TestHost.boot(intent);
        ReactInstanceManager host = TestHost.host(controller.get());
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] part = line.trim().split("\\s+", 2);
            if (part[0].isEmpty() || part[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                if (part[0].equals("wait")) {
                    for (long ms = Long.parseLong(part[1]); ms > 0; ms -= 10) {
                        Thread.sleep(10);
                        looper.idleFor(Duration.ofMillis(10));
                    }
                } else if (part[0].equals("resume")) {
                    controller.resume();
                } else if (part[0].equals("pause")) {
                    controller.pause();
                } else if (part[0].equals("stop")) {
                    controller.stop();
                } else if (part[0].equals("view")) {
                    String[] view = part[1].split("\\s+", 3);
                    host.createView(view[0], Integer.parseInt(view[1]), view.length > 2 ? view[2] : "{}");
                } else {
                    int dot = part[0].indexOf('.');
                    host.call(part[0].substring(0, dot), part[0].substring(dot + 1), part.length > 1 ? part[1] : "[]");
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            looper.idle();
        }
        licenceServer.stop();
    }
}
