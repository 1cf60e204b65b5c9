package dorsafen.otv.sdk.utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that handles our HTTP or HTTPs requests with retries management.
 */
public class SimpleHttpRequestWithRetries {
    /** Request information */
    private String mRequestUrl;
    /**
     * Both timeouts stay 0 until set and are passed to each request as they are.
     */
    private int mConnectTimeoutMs;
    private int mReadTimeoutMs;
    private Map<String, String> mRequestProperties;
    private byte[] mRequestData;
    private ResponseHandler mClientResponseHandler;

    /**
     * Defaults are three retries with 1500 ms between attempts.
     */
    private int mMaxRetries = 3;
    private int mRetryDelayMs = 1500;

    /**
     * Handler for async HTTP request's response.
     */
    public interface ResponseHandler {
        /**
         * Invoked in case of successful HTTP request.
         *
         * @param statusCode The HTTP status code indicating success (≥ 200 and ≤ 299).
         * @param headers    The response headers.
         * @param data       The response data.
         */
        void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] data);

        /**
         * Invoked in case of unsuccessful HTTP request.
         *
         * @param statusCode The HTTP status code indicating failure.
         * @param headers    The response headers.
         * @param data       The HTTP response data.
         * @param t          The exception, if any.
         */
        void onFailure(int statusCode, Map<String, List<String>> headers, byte[] data, Throwable t);

        /**
         * Notification of a new call to retry the HTTP request.
         *
         * @param retryNumber HTTP request number of retries so far.
         */
        void onRetry(int retryNumber);
    }

    /**
     * Initializes a HTTP request with a custom response handler.
     *
     * @param url                     The URL of the HTTP resource.
     * @param requestProperties       The headers to be sent in the HTTP request.
     * @param data                    The data to be attached to the HTTP request.
     * @param clientResponseHandler   The response handler object passed by the client.
     */
    public SimpleHttpRequestWithRetries(String url,
                                        Map<String, String> requestProperties,
                                        byte[] data,
                                        ResponseHandler clientResponseHandler) {
        mRequestUrl = url;
        // Null headers become an empty map. A supplied map is kept by reference and shared with
        // every request started from this object.
        mRequestProperties = (requestProperties == null) ? new HashMap<>() : requestProperties;
        // The body array is kept by reference, so every attempt sends the same bytes, including
        // changes the caller makes before a retry.
        mRequestData = data;
        mClientResponseHandler = clientResponseHandler;
    }

    /**
     * Sets the connection timeout value.
     *
     * @param connectTimeout timeout value in milliseconds.
     */
    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeoutMs = connectTimeout;
    }

    /**
     * Sets the read timeout for our connection.
     *
     * @param readTimeout timeout value in milliseconds.
     */
    public void setReadTimeout(int readTimeout) {
        mReadTimeoutMs = readTimeout;
    }

    /**
     * Sets the max number of retries for failed HTTP requests.
     *
     * @param maxRetries maximum number of retries.
     */
    public void setMaxRetries(int maxRetries) {
        // Negative values are ignored and keep the previous setting. Zero is accepted.
        if (maxRetries >= 0) {
            mMaxRetries = maxRetries;
        }
    }

    /**
     * Sets the delay between retry calls from failed HTTP requests
     *
     * @param retryDelay delay between retries.
     */
    public void setRetryDelay(int retryDelay) {
        // Negative delays are ignored and keep the previous setting. Zero is accepted.
        if (retryDelay >= 0) {
            mRetryDelayMs = retryDelay;
        }
    }

    /**
     * Performs async HTTP requests with automatic request's retry on failure and configurable delay.
     *
     * @param method HTTP_METHOD to be used for request.
     *               HTTP_METHOD.PUT will be used for PUT method requests, HTTP_METHOD.GET will be used for GET method request.
     */
    public void makeRequest(SimpleHttpRequest.HTTP_METHOD method) {
        // Launch the HTTP request as an async task with retries logic implemented.
        new HttpRequestWithRetries().execute(new HttpRequestWithRetriesParams(mRequestUrl,
                                                                              mRequestProperties,
                                                                              mRequestData,
                                                                              method, mConnectTimeoutMs,
                                                                              mReadTimeoutMs,
                                                                              mMaxRetries,
                                                                              mRetryDelayMs,
                                                                              mClientResponseHandler));
    }
}
