/*
 * Runs a NanoHTTPD server on port 9287 that streams media files from a YBVR folder on device
 * storage and supports HTTP byte ranges. serve maps the request path under /YBVR and finds the
 * file with findVideoFile, which uses the same volume search and canonical-path containment check
 * as the image server. Requests without a range header get the whole file as a chunked 200
 * response. Requests with one go to buildRangeResponse, which copies the requested slice into
 * memory and answers 206, or 416 when the range starts past its end. Any IOException, and a file
 * that cannot be located, end in a 404.
 */
package com.privaza.ybvrlib;

import android.os.Environment;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class YBVRLocalVideoServer extends NanoHTTPD {

    private static YBVRLocalVideoServer instance;
    protected YBVRLocalVideoServer() {
        super(9287);
    }

    /**
     * Tries the other volumes first, then the primary one. It returns null only when the fallback
     * path escapes the primary YBVR folder. It can return a file that does not exist, and opening
     * it in serve then fails into the 404.
     */
    final private File findVideoFile(String uri){
        File videoFile;
        String internalStorage = Environment.getExternalStorageDirectory().toString();
        File storageRoot = new File(internalStorage).getParentFile();
        File[] externalStorageVolumes = storageRoot == null ? null : storageRoot.listFiles();
        if (null==externalStorageVolumes){YBVRLog.logError(TAG," External storage directory is null");externalStorageVolumes = new File[0];}
        for(File nextFile : externalStorageVolumes)
        {
            if ((!nextFile.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()))&&(nextFile.isDirectory())&&(nextFile.canRead()))
            {
                videoFile = new File(nextFile + uri);
                if (isInsideFolder(new File(nextFile, "YBVR"), videoFile) && videoFile.exists()) {return videoFile;}

            }
        }
        videoFile = new File(Environment.getExternalStorageDirectory() + uri);
        if (!isInsideFolder(new File(Environment.getExternalStorageDirectory(), "YBVR"), videoFile)) {return null;}
        return videoFile;
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    public static YBVRLocalVideoServer getServer(){
        if (instance==null){
            instance = new YBVRLocalVideoServer();
        }
        return instance;
    }

    public static final String TAG = "YBVRLocalVideoServer";

    @Override
    public Response serve(IHTTPSession session) {
        Response response=null;
        String uri = session.getUri();
        String mime = "video/mp4";
        if (uri.endsWith(".mpd")){mime= "application/dash+xml";}
        if (uri.endsWith(".json")){mime = "application/json";}
        // Prefixing /YBVR maps, for example, /a/b.mp4 to /YBVR/a/b.mp4 on each volume.
        File file = findVideoFile("/YBVR"+uri);

        Map<String, String> headers = session.getHeaders();
        String range=null;
        for (String headerField : headers.keySet()) {
            // Only a header key spelled exactly "range" in lower case is picked up.
            if ("range".equals(headerField)) {
                range = headers.get(headerField);
            }
        }

        try {
            if (file == null) {
                response = null;
            } else if (range == null) {
                FileInputStream videoIS = new FileInputStream(file);
                    response = newChunkedResponse(Response.Status.OK, mime,videoIS);

            }else {

                response = buildRangeResponse(mime,range,file);
            }
        }catch (IOException e){}

        if (null == response) {
            response =  newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Error 404: File not found");
            response.addHeader("Accept-Ranges", "bytes");
        }
        return response;
    }

    /**
     * Serves one range from a header of the form bytes=start-end. The end is clamped to the last
     * byte of the file.
     */
    private Response buildRangeResponse(String mimeType,String range,File file ) throws IOException {
        long startFrom;

        long endAt;
        // Strip the "bytes=" prefix
        String byteRange = range.trim().substring(6);
        long dirtyFileSize = file.length();
        // Suffix form: bytes=-200 on a 1000-byte file gives start 800 and end 999.
        if (byteRange.startsWith("-")) {
            endAt = dirtyFileSize - 1;
            startFrom = dirtyFileSize - Long.parseLong(byteRange.substring(1));

        } else {
            // Explicit form: bytes=100- gives 100 to 999 on a 1000-byte file. bytes=100-5000 is
            // clamped below to 100 to 999.
            String[] startEnd = byteRange.split("-");
            startFrom = Long.parseLong(startEnd[0]);
            if (startEnd.length > 1) {
                endAt = Long.parseLong(startEnd[1]);
            } else {endAt = dirtyFileSize - 1;}
        }
        if (endAt > dirtyFileSize - 1) {endAt = dirtyFileSize - 1;}
        // Example: bytes=1200- on a 1000-byte file gives start 1200, which is greater than end
        // 999. The response is 416 with the raw header echoed as its body.
        if (startFrom > endAt) {
            Response fixedResponse = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/html", range);
            fixedResponse.addHeader("Accept-Ranges", "bytes");
            return fixedResponse;
        }

        byte[] fileBytes;
        // The bounds are inclusive, hence the +1: 100 to 999 is 900 bytes.
        long videoSegmentSize = endAt - startFrom + 1;
        FileInputStream videoIS = new FileInputStream(file);
        videoIS.skip(startFrom);
        // The whole segment is held in one array, so its size is converted to an int through its
        // decimal string.
        fileBytes = new byte[new Integer(""+videoSegmentSize)];
        // A single read may return fewer bytes than asked. That count, not the segment size, sets
        // the body length.
        int realSizeOfArray =videoIS.read(fileBytes,0,fileBytes.length);
        Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, new ByteArrayInputStream(fileBytes),realSizeOfArray);

        response.addHeader("Accept-Ranges", "bytes");
        response.addHeader("Content-Length", "" + videoSegmentSize);
        // Reports the clamped bounds and the full size, for example bytes 100-999/1000.
        response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + dirtyFileSize);
        response.addHeader("Content-Type",mimeType);
        // Closing is safe at this point because the bytes were already copied into the array the
        // response reads from.
        try{videoIS.close();}catch (IOException e1){e1.printStackTrace();}
        return response;
    }

    }
