/*
 * Runs a NanoHTTPD server on port 9286 that serves files kept under a YBVR folder on device
 * storage. serve picks a MIME type from the extension and asks openFileResponse for the file.
 * openFileResponse first searches the other storage volumes beside the primary external storage
 * directory, then falls back to the primary one. A canonical-path check keeps every candidate
 * inside its volume's YBVR folder. Any failure to find or open a file becomes a 404.
 */
package com.privaza.ybvrlib;

import android.os.Environment;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class YBVRLocalServer extends NanoHTTPD {

    /**
     * getServer creates this single instance lazily, and nothing here starts it.
     */
    private static YBVRLocalServer instance;
    protected YBVRLocalServer() {
        super(9286);
    }

    public static YBVRLocalServer getServer(){
        if (instance==null){
            instance = new YBVRLocalServer();
        }
        return instance;
    }

    private Response openFileResponse(String mimeType,String uri) throws FileNotFoundException {

        uri = "/YBVR"+uri;
        File file = null;
        String internalStorage = Environment.getExternalStorageDirectory().toString();
        // The parent of the primary storage directory is listed so sibling mounted volumes are
        // searched before the primary one.
        File storageRoot = new File(internalStorage).getParentFile();
        File[] externalStorageVolumes = storageRoot == null ? null : storageRoot.listFiles();
        if (null==externalStorageVolumes){YBVRLog.logError(TAG," External storage directory is null");externalStorageVolumes = new File[0];}
        for(File nextFile : externalStorageVolumes)
                {
                    // Skips the primary directory itself and any entry that is not a readable
                    // directory.
                    if ((!nextFile.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))&&(nextFile.isDirectory())&&(nextFile.canRead()))
                    {
                        File videoFile = new File(nextFile + uri);
                        // The canonical check rejects URIs whose dot-dot segments resolve outside
                        // that volume's YBVR folder. The first match that exists wins.
                        if (isInsideFolder(new File(nextFile, "YBVR"), videoFile) && videoFile.exists()) {file = videoFile;break;}

                    }
        }
        // Fall back to the primary external storage when no other volume has the file
        if (file == null) {
            String localPath = Environment.getExternalStorageDirectory()  + uri;
            file= new File(localPath);
            // Unlike the loop above, existence is not checked here. A missing file makes the
            // FileInputStream constructor throw FileNotFoundException, which serve turns into a
            // 404.
            if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "YBVR"), file)) {
                throw new FileNotFoundException(uri);
            }
        }

        FileInputStream videoIS = new FileInputStream(file);
        return newChunkedResponse(Response.Status.OK, mimeType,videoIS);
    }
    public static final String TAG = "YBVRLocalImageServer";

    /**
     * Equal paths count as inside. Appending the separator stops a sibling such as YBVRx from
     * matching a base of YBVR.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String mime = "video/mp4";
        Response response=null;
        // .mpd and .json get their own types. Every other path, images included, is sent as
        // video/mp4.
        if (uri.endsWith(".mpd")){
            mime = "application/dash+xml";
        }
        if (uri.endsWith(".json")){mime = "application/json";}
        try {
            // Any IOException, including a file outside the folder or a missing file, leaves
            // response null for the 404 below.
            response = openFileResponse(mime,uri);
        }catch (IOException e){

        }


        if (null==response) {
            response = newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "404");
            response.addHeader("Accept-Ranges", "bytes");
        }
        return response;
    }
}
