package dorsafen.insight.agent.utils;

import java.util.List;
import java.util.Map;

/**
 * For an empty body, onSubmissionFailure runs on the dispatcher's background thread with status -1
 * and null headers and responseData. postData is the same byte array that was passed for posting.
 */
public interface IAgentDispatchListener {
    /**
     * Called when HTTPSubmission successfully sends data
     * @param requestType - the name of the API submitting information to
     * @param statusCode- HTTP Status Code i.e. 202
     * @param postData - HTTP POst data
     * @param headers - HTTP Headers
     * @param responseData - HTTP Response Data
     */
    void onSubmissionSuccess(String requestType, int statusCode, byte[] postData, Map<String, List<String>> headers, byte[] responseData);

    /**
     * Called when HTTPSubmission is unable to successfully send data
     * @param requestType - requestType - the name of the API submitting information to
     * @param statusCode- HTTP Status Code i.e. 404
     * @param postData - HTTP POst data
     * @param headers - HTTP Headers
     * @param responseData - HTTP Response Data
     */
    void onSubmissionFailure(String requestType,int statusCode, byte[] postData, Map<String, List<String>> headers, byte[] responseData, Throwable error);
}
