/*
 * Bundles everything one retrying request needs, plus a mutable retry counter that every task
 * started for that request shares.
 */
package dorsafen.otv.sdk.utility;

import java.util.Map;

class HttpRequestWithRetriesParams {
    String requestUrl;
    Map<String, String> requestProperties;
    byte[] requestBody;
    SimpleHttpRequest.HTTP_METHOD requestMethod;
    int connectTimeoutMs;
    int readTimeoutMs;
    int maxRetries;
    int retryDelayMs;
    /**
     * Receives the success result, each retry number and the final failure.
     */
    SimpleHttpRequestWithRetries.ResponseHandler responseHandler;

    // Helper variable
    int retryNo = 0;

    /**
     * retryNo starts at 0 and is never reset here, so each new request needs a new params object.
     * The header map and body array are stored as given.
     */
    HttpRequestWithRetriesParams(final String requestUrl,
                                 final Map<String, String> requestProperties,
                                 final byte[] requestBody,
                                 final SimpleHttpRequest.HTTP_METHOD requestMethod,
                                 final int connectTimeoutMs,
                                 final int readTimeoutMs,
                                 final int maxRetries,
                                 final int retryDelayMs,
                                 final SimpleHttpRequestWithRetries.ResponseHandler responseHandler) {
        this.requestUrl = requestUrl;
        this.requestProperties = requestProperties;
        this.requestBody = requestBody;
        this.requestMethod = requestMethod;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.maxRetries = maxRetries;
        this.retryDelayMs = retryDelayMs;
        this.responseHandler = responseHandler;
    }
}
