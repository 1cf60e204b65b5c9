/*
 * Sends agent data as JSON POST requests to two endpoints under a server base URL, one for
 * playback events and one for metrics lists, each tagged with an operator header. toPlaybackEvents
 * and toPlaybackMetrics serialize their argument to bytes and pass it to makeRequest, which builds
 * headers and a response handler and starts a DispatchTask. The task posts on an AsyncTask
 * background thread with timeouts and retries, or reports an empty body straight to listeners. The
 * handler forwards each outcome to registered listeners and, on failure, appends a short entry to
 * a shared error list guarded by its own lock.
 */
package dorsafen.insight.agent.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;
import dorsafen.otv.sdk.utility.SimpleHttpRequestWithRetries;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP Dispatcher for transmitting collected agent data to the analytics service
 */
public class Dispatcher {

    private static final String ERROR_CALLING_LISTENER_MSG = "Error calling AgentDispatchListener: ";
    private static final String METRICS_LIST_ENDPOINT = "/api/v1/playback_metrics_list";
    private static final String EVENTS_ENDPOINT = "/api/v1/playback_events";
    private static final String TAG = "InsightAgentDispatcher";
    private static final String CONTENT_TYPE = "application/json";
    private static final String CONTENT_ENCODING = "UTF-8";
    private static final String METRICS_LIST_DESC = "metrics_list";
    private static final String EVENTS_DESC = "events";

    private static final int READ_TIMEOUT_MILLIS = 2000;
    private static final int CONNECT_TIMEOUT_MILLIS = 2000;
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_DELAY_MS = 1500;

    private String mServer;
    private String mOperatorId;
    /**
     * Synchronized wrapper, so each add and remove from different threads takes the list's lock.
     */
    private List<IAgentDispatchListener> mListeners;
    /**
     * One entry per failed submission; it grows until clearSubmissionErrors is called, and every
     * access locks on the list itself.
     */
    private ArrayList<String> mSubmissionErrors = new ArrayList<String>();

    /**
     * Constructor for initalising HTTP Dispatcher
     *
     * @param server - REST API Endpoint to which the HTTP requests will be sent
     * @param operatorId - An operator identifier, sent with each request
     */
    public Dispatcher(String server, String operatorId) {
        mServer = server;
        mOperatorId = operatorId;
        mListeners = Collections.synchronizedList(new ArrayList<IAgentDispatchListener>());
    }

    /**
     * When an instance of this Dispatcher makes a HTTP POST, the registered listeners will be notified of successes/failures.
     *
     * @param listener - the IAgentDispatchListener to notify
     */
    public void addAgentDispatchListener(IAgentDispatchListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes a given listener given an object.
     */
    public void removeAgentDispatchListener(IAgentDispatchListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Removes ALL IAgentDispatchListeners from this Dispatcher.
     */
    public void removeAllAgentDispatchListeners() {
        // Replaces the list instead of clearing it: handlers already in flight read this field
        // when they fire and so see the new empty list, while an empty-body task still notifies
        // the list it was given at dispatch.
        mListeners = Collections.synchronizedList(new ArrayList<IAgentDispatchListener>());
    }

    public int getNumberOfSubmissionErrors() {
        synchronized (mSubmissionErrors) {
            return mSubmissionErrors.size();
        }
    }

    public List<String> getSubmissionErrors() {
        synchronized (mSubmissionErrors) {
            // Returns a copy wrapped read-only, so the caller gets the errors as of this call and
            // later failures do not appear in it.
            return mSubmissionErrors != null? Collections.unmodifiableList(new ArrayList<String>(mSubmissionErrors)): null;
        }
    }

    public void clearSubmissionErrors() {
        synchronized (mSubmissionErrors) {
            mSubmissionErrors.clear();
        }
    }

    /**
     * Sends a HTTP POST with this data to the playback events API.
     * @param playbackEvents Object representing this data
     **/
    public void toPlaybackEvents(JSONObject playbackEvents) {
        String url = mServer + EVENTS_ENDPOINT;
        byte[] requestData = playbackEvents.toString().getBytes();
        makeRequest(url, requestData, EVENTS_DESC);
    }
    /**
     * Sends a HTTP POST with this data to the playback metrics list API.
     *
     * @param newMetricsList - Array of metrics that will be sent as JSON serialized data
     */
    public void toPlaybackMetrics(JSONArray newMetricsList) {
        String url = mServer + METRICS_LIST_ENDPOINT;
        byte[] requestData = newMetricsList.toString().getBytes();
        makeRequest(url, requestData, METRICS_LIST_DESC);
    }

    // Dispatches HTTP POST
    private void makeRequest(String url, final byte[] requestBody, final String requestType) {
        Map<String, String> requestProperties = createRequestProperties();

        // Each call gets a new task and a new header map; the anonymous handler holds this
        // Dispatcher, so its callbacks read the current mListeners and share mSubmissionErrors.
        new DispatchTask().execute(new DispatchTask.Params(url, requestProperties, requestBody, requestType, mListeners, new SimpleHttpRequestWithRetries.ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseData) {
                OTVLog.i(TAG, "Status code: " + statusCode + ", response: " + new String(responseData));

                try {
                    // Iterates over a snapshot so a listener that adds or removes listeners during
                    // the callback does not disturb the loop; one try wraps the whole loop, so a
                    // listener that throws stops the calls to those after it for this response.
                    for (IAgentDispatchListener listener : new ArrayList<IAgentDispatchListener>(mListeners)) {
                        listener.onSubmissionSuccess(requestType, statusCode, requestBody, headers, responseData);
                    }
                } catch (Exception e) {
                    OTVLog.e(TAG, ERROR_CALLING_LISTENER_MSG + e.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] responseData, Throwable error) {
                OTVLog.e(TAG, "Status code: " + statusCode + ", response: " + (responseData != null? new String(responseData): "null") + ", message: " + (error != null? error.getMessage(): "null"));
                try {
                    for (IAgentDispatchListener listener : new ArrayList<IAgentDispatchListener>(mListeners)) {
                        listener.onSubmissionFailure(requestType, statusCode, requestBody, headers, responseData, error);
                    }
                } catch (Exception e) {
                    OTVLog.e(TAG, ERROR_CALLING_LISTENER_MSG + e.getLocalizedMessage());
                }

                OTVLog.e(TAG, "Failed to post metrics (HTTP) ");

                // Records the status code alone when the server sent a body, e.g. "500", and
                // appends " Network Error" when no body came back, e.g. "0 Network Error" for a
                // status of 0.
                synchronized (mSubmissionErrors) {
                    if (responseData!= null){
                        String errorMsg = String.valueOf(statusCode);
                        mSubmissionErrors.add(errorMsg);
                    }else {
                        mSubmissionErrors.add(statusCode + " Network Error");
                    }
                }
            }

            @Override
            public void onRetry(int retryNo) {
                    OTVLog.w(TAG, "Retry no: " + retryNo);
            }
        }));
    }

    // returns Content Type headers required by HTTP POST to API
    private Map<String, String> createRequestProperties() {

        // Built fresh for every request, so tasks never share one map; it carries the operator id
        // from the constructor plus the fixed encoding and type.
        Map<String, String> requestProperties = new HashMap<String, String>();
        requestProperties.put("X-Operator-Id", mOperatorId);
        requestProperties.put("content-encoding", CONTENT_ENCODING);
        requestProperties.put("content-type", CONTENT_TYPE);

        return requestProperties;
    }


    // Asynchronously sends HTTP POST
    static final class DispatchTask extends AsyncTask<DispatchTask.Params, Void, Void> {

        /**
         * Bundles everything the background task needs, since AsyncTask passes its input as a
         * single varargs parameter.
         */
        static final class Params {
            String requestUrl;
            Map<String, String> requestProperties;
            byte[] requestBody;
            String requestType;
            List<IAgentDispatchListener> listeners;
            SimpleHttpRequestWithRetries.ResponseHandler responseHandler;

            Params(String url, Map<String, String> props, byte[] body, String type, List<IAgentDispatchListener> listeners, SimpleHttpRequestWithRetries.ResponseHandler handler) {
                this.requestUrl = url;
                this.requestProperties = props;
                this.requestBody = body;
                this.requestType = type;
                this.listeners = listeners;
                this.responseHandler = handler;
            }
        }

        private Params mParams;

        @Override
        protected Void doInBackground(Params... params) {
            // Only the first Params is read; makeRequest always passes exactly one.
            mParams = params[0];
            // A zero-length body is never posted; listeners receive onSubmissionFailure with
            // status -1, null headers and response, and an "Empty body" exception instead, and
            // nothing is added to mSubmissionErrors.
            if (mParams.requestBody.length != 0){
                sendData();
            } else {
                notifyErrorToListeners();
            }
            return null;
        }

        private void sendData() {
            // The request receives the handler built in makeRequest, which is where listener calls
            // and error recording happen.
            SimpleHttpRequestWithRetries request = new SimpleHttpRequestWithRetries(mParams.requestUrl, mParams.requestProperties, mParams.requestBody, mParams.responseHandler);
            request.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            request.setReadTimeout(READ_TIMEOUT_MILLIS);
            request.setMaxRetries(MAX_RETRIES);
            request.setRetryDelay(RETRY_DELAY_MS);

            request.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);
        }

        private void notifyErrorToListeners() {
            OTVLog.e(TAG, "Not sending this " + mParams.requestType + " request - the body is empty");

            try {
                // Uses the listener list captured in Params at dispatch time, not the Dispatcher's
                // current one.
                for (IAgentDispatchListener listener : new ArrayList<IAgentDispatchListener>(mParams.listeners)) {
                    listener.onSubmissionFailure(mParams.requestType, -1, mParams.requestBody, null, null, new Exception("Empty body"));
                }
            } catch (Exception e) {
                OTVLog.e(TAG, "Error calling AgentDispatchListener: " + e.getLocalizedMessage());
            }
        }
    }

}
