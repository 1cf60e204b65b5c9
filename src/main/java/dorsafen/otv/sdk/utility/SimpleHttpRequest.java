package dorsafen.otv.sdk.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;

/**
 * @hide
 * Helper class that handles our HTTP or HTTPs requests.
 * <p>
 * The responseHandler will give us the status code, headers, and response data after the http request is performed.
 */
public class SimpleHttpRequest {

    /* Debug tag */
    private static final String TAG = "SimpleHttpRequest";

    /* HTTP header information */
    private static final String HEADER_USER_AGENT_KEY = "User-Agent";
    private static final String DEFAULT_USER_AGENT = "OTVSDK";

    /* Request information */
    private String mRequestUrl;
    private int mConnectTimeout;
    private int mReadTimeout;
    private Map<String, String> mRequestProperties;
    private byte[] mRequestData;
    private ResponseHandler mResponseHandler;

    /* Response information */
    private int mResponseCode;
    private Map<String, List<String>> mResponseHeaderFields;
    private String mContentType;
    /**
     * Starts empty so failure logging has bytes to print when a first request fails before any
     * response is read.
     */
    private byte[] mResponseData = new byte[0];
    private String mErrorMessage = "";

    /** Connection related information */
    private HttpURLConnection mConnection;

    /**
     * <p>Interface callback for the responses from the HTTP request</p>
     */
    public interface ResponseHandler {
        /**
         * <p>Success response for our HTTP request</p>
         * @param statusCode HTTP Status Code
         * @param header Headers from the response
         * @param data Response data
         */
        void onSuccess(int statusCode, Map<String, List<String>> header, byte[] data);

        /**
         * <p>Failure response for our HTTP request</p>
         * @param statusCode HTTP Status Code
         * @param header Headers from the request
         * @param data Response data
         * @param e Exception, it can be null if not available
         */
        void onFailure(int statusCode, Map<String, List<String>> header, byte[] data, Throwable e);
    }

    /**
     * <p>HTTP Method</p>
     */
    public enum HTTP_METHOD {
        PUT(0),
        GET(1),
        POST(2),
        HEAD(3);

        private final int method;

        HTTP_METHOD(int method) {
            this.method = method;
        }

        /**
         * Unknown codes fall through to "GET", so a new constant needs its own case here.
         */
        public String getMethodString() {
            switch(method) {
                case 0:
                    return "PUT";

                case 2:
                    return "POST";

                case 3:
                    return "HEAD";

                default:
                    return "GET";
            }
        }
    }

    /**
     * Initializes a http request with a custom response handler.
     * @param url the url of the resource
     * @param requestProperties the headers to be sent in the http request
     * @param data the data to be attached to the http request
     * @param responseHandler  HTTP invoker responses with this handler
     */
    public SimpleHttpRequest(String url,
                             Map<String, String> requestProperties,
                             byte[] data,
                             ResponseHandler responseHandler) {
        mRequestUrl = url;
        // A null map becomes an empty one. A supplied map is kept by reference, so later changes
        // by the caller show up in the next request.
        mRequestProperties = (requestProperties == null) ? new HashMap<>() : requestProperties;
        mRequestData = data;
        mResponseHandler = responseHandler;
    }

    /**
     * Initialises a http request but does not set a response handler
     * @param url the url of the resource
     * @param requestProperties the headers to be sent in the http request
     * @param data the data to be attached to the http request
     * @see #SimpleHttpRequest(String, Map, byte[], ResponseHandler) for the default handler interface
     */
    public SimpleHttpRequest(String url, Map<String, String> requestProperties, byte[] data) {
        this(url, requestProperties, data, null);
    }

    /**
     * <p>Sets the connection timeout value</p>
     * @param connectTimeout timeout value in milliseconds
     */
    public void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /**
     * <p>Sets the read timeout for our connection</p>
     * @param readTimeout timeout value in milliseconds
     */
    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /**
     * <p>Performs the connection request</p>
     * @param method HTTP_METHOD.PUT will be used for PUT method requests, HTTP_METHOD.GET will be used for GET method request.
     */
    public void makeRequest(HTTP_METHOD method) {
        mErrorMessage = "";
        try {
            // An existing connection, such as one given to setHttpConnection, is reused instead of
            // opening the URL.
            if (mConnection == null) {
                mConnection = (HttpURLConnection) new URL(mRequestUrl).openConnection();
            }
            mConnection.setDoOutput((mRequestData != null));
            mConnection.setDoInput(true);
            // Zero or negative timeouts leave the connection's own defaults in place.
            if (mConnectTimeout > 0) {
                mConnection.setConnectTimeout(mConnectTimeout);
            }
            if (mReadTimeout > 0) {
                mConnection.setReadTimeout(mReadTimeout);
            }

            // add user agent
            mConnection.setRequestProperty(HEADER_USER_AGENT_KEY, DEFAULT_USER_AGENT);
            // add client supplied headers
            for (Map.Entry<String, String> entry : mRequestProperties.entrySet()) {
                // Client headers are applied after the default User-Agent, so a supplied
                // User-Agent replaces it.
                mConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // The method must be set before connect() below, because a connected HttpURLConnection
            // rejects a method change.
            mConnection.setRequestMethod(method.getMethodString());
            // A body is written only when data was given. Without data, the connection opens on
            // getResponseCode().
            if (mRequestData != null) {
                mConnection.connect();
                // Send the data you want to add in the POST body
                final OutputStream os = mConnection.getOutputStream();
                os.write(mRequestData);
                os.flush();
            }

            // All response fields are stored before dispatch, so the handler and the getters see
            // the same values.
            mResponseCode = mConnection.getResponseCode();
            mResponseHeaderFields = mConnection.getHeaderFields();
            mContentType = mConnection.getContentType();
            mResponseData = getConnectionResponse();
            // Any code from 200 to 299 is success. The handler runs synchronously on the calling
            // thread, before the connection is disconnected.
            if (mResponseCode >= 200 && mResponseCode <= 299) {
                successResponse(mResponseCode, mResponseHeaderFields, mResponseData);
            } else {
                failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, null);
            }
        } catch (SocketTimeoutException e) {
            OTVLog.e(TAG, "Connection timed out - " + e.getMessage() + ", response data: " +
                    ((mResponseData != null) ? mResponseData: "null"));
            // On failure, code and headers keep their last values, which are 0 and null on a first
            // call that never got a response.
            failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, e);
        } catch (Exception e) {
            OTVLog.e(TAG, e.getMessage() + ", response data: " +
                    ((mResponseData != null) ? mResponseData: "null"));
            failureResponse(mResponseCode, mResponseHeaderFields, mResponseData, e);
        } finally {
            // Disconnects after the handler has run, on success and failure alike.
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

    /**
     * <p>Gather response from the connection stream</p>
     * @return byte[] containing the response data
     */
    private byte[] getConnectionResponse() throws IOException {
        InputStream connectionInputStream = null;
        byte[] connectionResponse = new byte[0];
        try {
            // Non-2xx responses read the error stream, which can be null; a null stream yields an
            // empty array.
            if (mResponseCode >= 200 && mResponseCode <= 299) {
                connectionInputStream = mConnection.getInputStream();
            } else {
                connectionInputStream = mConnection.getErrorStream();
            }
            connectionResponse = readResponseStream(connectionInputStream);
        } catch (IOException e) {
            // I/O failures on a non-2xx response, including a failing close, give an empty array
            // rather than an exception. On a 2xx response they fail the request.
            OTVLog.e(TAG, "I/O Error: " + e.getMessage());
            if (mResponseCode >= 200 && mResponseCode <= 299) {
                throw e;
            }
        }
        return connectionResponse;
    }

    /**
     * <p>Reads the response stream content </p>
     * @param inputStream InputStream to be read and verified
     * @return inputStream returned as a byte[]
     * @throws IOException IOException if an error occurs while reading the inputStream
     */
    private byte[] readResponseStream(InputStream inputStream) throws IOException {
        byte[] httpResponse = new byte[0];
        if (inputStream != null) {
            try {
                try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    // Reads in 1024-byte chunks until the stream reports end of data.
                    for (int len; (len = inputStream.read(buffer)) != -1; ) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                    // Assigned only after a complete read, so a failure mid-stream discards the
                    // partial data.
                    httpResponse = byteArrayOutputStream.toByteArray();
                } catch (IOException e) {
                    OTVLog.e(TAG, "I/O Error: " + e.getMessage());
                    throw e;
                }
            } finally {
                // The stream is closed even if the read fails. An exception from close propagates
                // to getConnectionResponse.
                inputStream.close();
            }
        }
        return httpResponse;
    }

    /**
     * <p>Server response call back for successful HTTP request</p>
     * @param statusCode HTTP status code, should be 200 to 299
     * @param headers  Response headers
     * @param data  Response data
     */
    private void successResponse(int statusCode, Map<String, List<String>> headers, byte[] data) {
        if (mResponseHandler != null) {
            mResponseHandler.onSuccess(statusCode, headers, data);
        }
    }

    /**
     * <p>Server response call back unsuccessful HTTP request</p>
     * @param statusCode HTTP status code, should be a reserved one out of range [200 - 299].
     * @param headers Response headers
     * @param data Response data
     * @param t Response error details
     */
    private void failureResponse(int statusCode, Map<String, List<String>> headers, byte[] data, Throwable t) {
        try {
            // For a non-2xx status with no exception, the message stays empty. An exception
            // without a message sets it to null.
            if(t != null) {
                mErrorMessage = t.getMessage();
            }
            // Body bytes are decoded with the platform default charset, for logging only.
            OTVLog.w(TAG, String.format(Locale.UK, "Failure. statusCode = %d, failureResponse: %s, Exception: %s", statusCode, new String(data), mErrorMessage));
        } catch (Exception e) {
            // Logging errors are swallowed so the handler below is still called.
            OTVLog.w(TAG, "Exception thrown while handling the failure response: " + e.getMessage());
        }

        if (mResponseHandler != null) {
            mResponseHandler.onFailure(statusCode, headers, data, t);
        }
    }

    /**
     * Sets the internal HTTP connection object.
     *
     * @param connection The HTTP connection object to be set.
     */
    void setHttpConnection(HttpURLConnection connection) {
        // Must be set before makeRequest to take effect. Timeouts, headers and method are still
        // applied to the injected connection.
        mConnection = connection;
    }

    /**
     * <p>Return the response code of the HTTP request</p>
     * @return The response code of the http request
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * <p>Return the HTTP response headers</p>
     * @return The response headers
     */
    public Map<String, List<String>> getResponseHeaderFields() {
        return mResponseHeaderFields;
    }

    /**
     * <p>Return the HTTP MIME conetent type</p>
     * @return The response conetent type
     */
    public String getContentType() {
        return mContentType;
    }

    /**
     * <p>Returns the response data</p>
     * @return The response data in byet format
     */
    public byte[] getResponseData() {
        return mResponseData;
    }

    /**
     * <p>Returns error message when HTTP request failed.
     *
     * @return The error message, or an empty string if none was set.
     */
    public String getErrorMessage() { return mErrorMessage; }
}
