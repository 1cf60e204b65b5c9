/*
 * Runs an HTTP HEAD request for one stream path on a background thread and turns the response's
 * MIME type into a stream type through ContentTypeHelper. The path and its stream type go to the
 * listener in a StreamTypeData, unless the task was cancelled; the task itself returns no result.
 */
package dorsafen.otv.sdk.utility;

import android.os.AsyncTask;

import dorsafen.otv.sdk.OTVLog;

/**
 * @hide
 * Task class to make HTTP HEAD request on a thread pool thread.
 */
public class QueryStreamTypeTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "QueryStreamTypeTask";

    private OnStreamTypeReportedListener mListener;

    /**
     *  Listener interface for responses from the task.
     */
    public interface OnStreamTypeReportedListener {
        void onStreamTypeReported(StreamTypeData result);
    }

    /**
     *  Encapsulates the resource path and corresponding stream type.
     */
    public class StreamTypeData {
        private String mPath;
        private int mStreamType;

        StreamTypeData(String streamPath, int streamType) {
            mPath = streamPath;
            mStreamType = streamType;
        }

        public String getPath() {
            return mPath;
        }

        public int getStreamType() {
            return mStreamType;
        }
    }
    
    public QueryStreamTypeTask(OnStreamTypeReportedListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Only the first parameter is read, so execute needs at least one path or this line
        // throws.
        String streamPath = params[0];
        // Stays -1 for any code other than 200, including a failed request that leaves the
        // response code at 0.
        int streamType = -1;
        OTVLog.i(TAG, "Enter - URL: " + streamPath);
        SimpleHttpRequest request = new SimpleHttpRequest(streamPath, null, null);
        request.makeRequest(SimpleHttpRequest.HTTP_METHOD.HEAD);
        if (request.getResponseCode() == 200) {
            String mimeType = request.getContentType();
            streamType = ContentTypeHelper.getContentTypeFromMime(mimeType);
        }
        // The listener runs on the worker thread, so UI work inside it needs its own hand-off.
        if (!isCancelled()) {
            mListener.onStreamTypeReported(new StreamTypeData(streamPath, streamType));
        }
        OTVLog.i(TAG, "Leave with content-type " + streamType);
        return null;
    }
}
