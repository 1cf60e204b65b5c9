/*
 * Sends an HTTP request on an AsyncTask and forwards both success and final failure to the
 * caller's handler in the params. When an attempt fails with a throwable, it sleeps, bumps the
 * retry counter kept in the shared params object and launches a fresh task with those same params,
 * until maxRetries is reached.
 */
package dorsafen.otv.sdk.utility;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

class HttpRequestWithRetries extends AsyncTask<HttpRequestWithRetriesParams, Void, Void> {
    private static final String TAG = "HttpRequestWithRetries";

    private HttpRequestWithRetriesParams mParams;

    @Override
    protected Void doInBackground(HttpRequestWithRetriesParams... params) {
        mParams = params[0];

        // requestBody must not be null. An empty body is not sent; it is reported as a failure
        // with status -1 and no throwable, and it is never retried because it bypasses the inner
        // handler.
        if (mParams.requestBody.length != 0) {
            sendData(
                    mParams.requestUrl,
                    mParams.requestProperties,
                    mParams.requestBody,
                    mParams.requestMethod);
        } else {
            mParams.responseHandler.onFailure(
                    -1 /* statusCode */,
                    null /* responseHeaders */,
                    "No data to send".getBytes(),
                    null /* throwable */);
        }

        return null;
    }

    /**
     * Reads mParams, which doInBackground sets before any request starts, so this handler only
     * works once the task has run.
     */
    private SimpleHttpRequest.ResponseHandler mInnerResponseHandler = new SimpleHttpRequest.ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> responseHeader, byte[] responseBody) {
            OTVLog.i(TAG, "Status code: " + statusCode + ", response: " + new String(responseBody));
            mParams.responseHandler.onSuccess(statusCode, responseHeader, responseBody);
        }

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> responseHeader, byte[] responseBody, Throwable throwable) {
            // A failure with a null throwable is passed on at once. With maxRetries 2 the counter
            // goes from 0 to 1 to 2 and the third failure is reported, giving at most three
            // attempts.
            if (throwable != null && mParams.retryNo < mParams.maxRetries) {
                // Do sleep before execute again
                SystemClock.sleep(mParams.retryDelayMs);

                mParams.retryNo++;

                OTVLog.w(TAG, "Retrying (" + mParams.retryNo + "/" + mParams.maxRetries + ")");
                mParams.responseHandler.onRetry(mParams.retryNo);

                // A new task is needed because an AsyncTask instance can execute only once. The
                // sleep above blocks whatever thread delivers this callback.
                HttpRequestWithRetries retryTask = new HttpRequestWithRetries();
                retryTask.execute(mParams);
            } else {
                OTVLog.e(TAG, "Status code: " + statusCode +
                        ", response: " + (responseBody != null ? new String(responseBody) : "null") +
                        ", message: " + (throwable != null ? throwable.getMessage() : "null"));
                mParams.responseHandler.onFailure(statusCode, responseHeader, responseBody, throwable);
            }
        }
    };

    private void sendData(String requestUrl,
                                 Map<String, String> requestHeaders,
                                 byte[] requestData,
                                 SimpleHttpRequest.HTTP_METHOD requestMethod) {
        SimpleHttpRequest request = new SimpleHttpRequest(requestUrl,
                requestHeaders,
                requestData,
                mInnerResponseHandler);
        request.setConnectTimeout(mParams.connectTimeoutMs);
        request.setReadTimeout(mParams.readTimeoutMs);
        request.makeRequest(requestMethod);
    }
}
