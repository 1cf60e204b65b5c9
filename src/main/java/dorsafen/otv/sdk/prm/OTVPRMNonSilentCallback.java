package dorsafen.otv.sdk.prm;

import android.util.Pair;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * @brief This interface is to define all PRM callbacks, it also provides the methods to to receive, send and/or fetch data asynchronously. It can also get
 * the private data to attach when calling server.
 */
public interface OTVPRMNonSilentCallback {
    //===============================================================================================================================================
    //
    //                                                          Methods
    //
    //===============================================================================================================================================

    /**
     * @brief initialize request used to execute the initialization process with the license server to receive the initialize payload.
     *
     * This method is called when the device is not initialized yet
     */
    Pair<String, List<Map<String, String>>> executeInitializeRequest(String deviceId, String payload) throws Exception;

    /**
     * @brief Load the key request using the network.
     * @param deviceId contains the device unique ID.
     * @param contentId contains the media ID
     * @param payload contains the entitlement payload to send to the server : the method takes care to encode it and returns the license payload sent by the server.
     * @return : the dcm and the dmm license payload received from the server and if an error occured (network ....) throws an error.
     * @throws IOException on a request failure
     * @throws JSONException on an invalid server response
     */
    Pair<String, String> executeKeyRequest(String deviceId, String contentId, String payload) throws IOException, JSONException;

    /**
     * @brief Load the predelivery key request using the network.
     * @param deviceId contains the device unique ID.
     * @param contentId contains the media ID
     * @param payload contains the prefetch payload to send to the server : the method takes care to encode it and returns the license payloads sent by the server.
     * @return : the dcm and the dmm license payloads received from the server and if an error occurred (network ....) throws an exception.
     */
    default List<Map<String, String>> executePredeliveryKeyRequest(String deviceId, String contentId, String payload) throws IOException, JSONException {
        // Returning null, as this default does, makes the predelivery request end in
        // OTVPAKReadyListener.onError. From executeInitializeRequest, first is the payload passed
        // to initialize(); an empty first reports onError. Its second list is imported with
        // persistence on, and each map needs the keys "dcm", "dmm" and "signaling". From
        // executeKeyRequest, a null pair or an exception is reported as ERROR_FETCH_LICENSE.
        return null;
    }

    /**
     * @brief Returns the client protected private data attached to the initialization request.
     */
    String getInitializationClientProtectedPrivateData();

    /**
     * @brief Sets the client protected private data attached to the initialization request.
     */
    void setInitializationClientProtectedPrivateData(String privateData);

    /**
     * @brief Returns the client protected private data attached to license requests.
     */
    String getLicenseRequestClientProtectedPrivateData();

    /**
     * @brief Sets the client protected private data attached to license requests.
     */
    void setLicenseRequestClientProtectedPrivateData(String privateData);
}
