/*
 * Drives two local file servers over real HTTP on localhost. files() puts a ten-byte clip inside
 * the served YBVR folder and a second file beside that folder, outside it. get() folds status,
 * content type, Content-Range and body into one string, so each request is checked with a single
 * assertEquals. Each test starts its server only when it is not already alive, since getServer()
 * hands out an object that outlives one test.
 */
package com.privaza.ybvrlib;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's file servers of <external storage>/YBVR: YBVRLocalServer on 9286, YBVRLocalVideoServer (ranges) on 9287. */
@RunWith(RobolectricTestRunner.class)
public class YBVRLocalServerTest {

    private static void files() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // mkdirs comes first, because Files.writeString fails when the parent folder does not
        // exist.
        new File(storage, "YBVR").mkdirs();
        Files.writeString(new File(storage, "YBVR/clip.mp4").toPath(), "0123456789");
        // This file lies one level above YBVR, so a server confined to that folder must never
        // return its contents.
        Files.writeString(new File(storage, "secret.mp4").toPath(), "secret");
    }

    /** "<status> <Content-Type> <Content-Range> <body>" of a GET from this machine. */
    private static String get(int port, String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        int status = connection.getResponseCode();
        // Statuses of 400 and up are read from the error stream, since getInputStream throws on
        // them; a missing Content-Range header prints as null.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + connection.getContentType() + " " + connection.getHeaderField("Content-Range") + " "
                    + new String(in.readAllBytes());
        }
    }

    @Test
    public void theConfigsFileServerServesTheAppsFolderAndNothingOutsideIt() throws Exception {
        files();
        // YBVRConfigManager starts it this way with the SDK's config.
        if (!YBVRLocalServer.getServer().isAlive()) YBVRLocalServer.getServer().start();
        assertEquals("200 video/mp4 null 0123456789", get(9286, "/clip.mp4", null));
        // %2e%2e is the percent-encoded "..", which would reach secret.mp4 beside YBVR; the server
        // answers 404 instead.
        assertEquals("404 text/plain null 404", get(9286, "/%2e%2e/secret.mp4", null));
        assertEquals("404 text/plain null 404", get(9286, "/missing.json", null));
    }

    @Test
    public void theVideoServerAnswersARangeWithItsBytesAndAMissingFileWith404() throws Exception {
        files();
        if (!YBVRLocalVideoServer.getServer().isAlive()) YBVRLocalVideoServer.getServer().start();
        assertEquals("200 video/mp4 null 0123456789", get(9287, "/clip.mp4", null));
        assertEquals("206 video/mp4 bytes 2-4/10 234", get(9287, "/clip.mp4", "bytes=2-4"));
        // A suffix range: the last 3 of 10 bytes are 7 to 9, so the body is "789".
        assertEquals("206 video/mp4 bytes 7-9/10 789", get(9287, "/clip.mp4", "bytes=-3"));
        // The end 20 lies past the last byte, so it is cut to 9 and only "89" comes back.
        assertEquals("206 video/mp4 bytes 8-9/10 89", get(9287, "/clip.mp4", "bytes=8-20"));
        // A start of 12 lies beyond a 10-byte file, so the answer is 416, with the requested range
        // echoed in the body.
        assertEquals("416 text/html null bytes=12-", get(9287, "/clip.mp4", "bytes=12-"));
        assertEquals("404 text/plain null Error 404: File not found", get(9287, "/%2e%2e/secret.mp4", null));
    }
}
