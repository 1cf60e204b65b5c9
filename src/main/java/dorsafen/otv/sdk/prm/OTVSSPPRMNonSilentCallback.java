package dorsafen.otv.sdk.prm;

import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.otv.sdk.OTVLog;
import dorsafen.otv.sdk.statistics.OTVEvent;
import dorsafen.otv.sdk.statistics.OTVEventTimeline;
import dorsafen.otv.sdk.utility.SimpleHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Non-silent PRM callback that performs the initialization and key requests
 * over HTTP
 */
public class OTVSSPPRMNonSilentCallback implements OTVPRMNonSilentCallback {

	private static final String TAG = "OTVSSPPRMNonSilentCB";
	private static final String EXPECTED_LICENSE_STATUS = "OK";
	private static final String LICENSE_STATUS = "status";
	private static final String LICENSE_ENTITLEMENT = "entitlements";
	private static final String LICENSE_DCM = "dcm";
	private static final String LICENSE_DMM = "dmm";
	private static final String LICENSE_SIGNALING = "signaling";
	private static final String LICENSE_SECRETS = "secrets";
	private static final String ERROR_CODE = "errorCode";

	private static final int RESPONSE_OK = 200;
	private static final String CONTENT_TYPE = "application/json";
	private static final String CHALLENGE_TYPE = "wbc";

	private String mPrmInitializationServerUrl;
	private String mPrmKeyRequestServerUrl;
	private String mInitializationClientProtectedPrivateData;
	private String mLicenseRequestClientProtectedPrivateData;
	protected Map<String, String> mKeyRequestProperties;

	/**
	 * Creates a new callback for NonSilent Initialization/Key Request
	 * 
	 * @param serverUri
	 *            the base url of Initialization and Key request server
	 */
	public OTVSSPPRMNonSilentCallback(String serverUri) {
		OTVLog.i(TAG, "Enter with server uri: " + serverUri);

		// The base is used exactly as given, with no separator handling. For example, base "B"
		// gives "B/initializeDevice?version=1" here and "B/createEntitlement?version=1" below.
		mPrmInitializationServerUrl = serverUri + "/initializeDevice?version=1";
		mPrmKeyRequestServerUrl = serverUri + "/createEntitlement?version=1";
		mKeyRequestProperties = new HashMap<String, String>();

		OTVLog.i(TAG, "Leave");
	}

	/**
	 * Set a key request property for license/key request Headers
	 * 
	 * @param name
	 *            Parameter Name
	 * @param value
	 *            Parameter Value
	 */
	public void setKeyRequestProperty(String name, String value) {
		OTVLog.d(TAG, "Enter");

		// Setters may run on other threads than the requests. Locking on the map itself keeps
		// concurrent put, remove and clear from interleaving.
		synchronized (mKeyRequestProperties) {
			mKeyRequestProperties.put(name, value);
		}

		OTVLog.d(TAG, "Leave");
	}

	/**
	 * Clear a key request property for license/key request Headers
	 * 
	 * @param name
	 *            Parameter Name
	 */
	public void clearKeyRequestProperty(String name) {
		OTVLog.d(TAG, "Enter");

		synchronized (mKeyRequestProperties) {
			mKeyRequestProperties.remove(name);
		}

		OTVLog.d(TAG, "Leave");
	}

	/**
	 * Clear all key request properties for license/key request Headers
	 */
	public void clearAllKeyRequestProperties() {
		OTVLog.d(TAG, "Enter");

		synchronized (mKeyRequestProperties) {
			mKeyRequestProperties.clear();
		}

		OTVLog.d(TAG, "Leave");
	}

	@Override
	public void setInitializationClientProtectedPrivateData(String data) {
		OTVLog.i(TAG, "Enter with private data:" + data);
		mInitializationClientProtectedPrivateData = data;
		OTVLog.i(TAG, "Leave");
	}

	@Override
	public String getInitializationClientProtectedPrivateData() {
		return mInitializationClientProtectedPrivateData;
	}

	/**
	 * This method will be called by the PRM to request client initialization.
	 * It posts the challenge to the initialization server, which returns an
	 * initialization payload
	 * 
	 * @param deviceID
	 *            - A String containing the device ID.
	 * 
	 * @param sessionToken
	 *            - A String containing the challenge payload sent to the
	 *            server.
	 * 
	 * @return A Pair containing the Initialization Payload as a String and
	 *         licences data list
	 * @throws Exception
	 *             if the server answers with an error code
	 */
	@Override
	public Pair<String, List<Map<String, String>>> executeInitializeRequest(String deviceID, String sessionToken) throws Exception {
		OTVLog.i(TAG, "Enter with deviceID = " + deviceID + " payload = " + sessionToken);

		String jsonRequestString = buildJsonRequestString(sessionToken);
		SimpleHttpRequest httpPostObject = createHttpPostObject(mPrmInitializationServerUrl, generateHeader(),
				jsonRequestString.getBytes());

		// This stays null when the response has no body, so callers can get a null list alongside
		// an empty payload.
		List<Map<String, String>> licenses = null;
		OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_start",
				OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, null));
		httpPostObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

		JSONObject responseJson;

		// Only exactly 200 counts as success. Any other status, including other 2xx codes, ends in
		// an IOException with no message.
		if (httpPostObject.getResponseCode() != RESPONSE_OK) {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
					OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, "Response code: " + httpPostObject.getResponseCode()));

			OTVLog.e(TAG, "Get Http error code: " + httpPostObject.getResponseCode());
			throw new IOException();
		}

		// A malformed body makes this throw JSONException out of the method. An empty body parses
		// to an empty object and reaches the failure branch below.
		responseJson = generateJSObjWithResponse(httpPostObject.getResponseData());
		// When no secrets are returned, the payload is "" rather than null.
		String initializationPayload = "";
		if (responseJson != null) {
			OTVLog.d(TAG, "responseJson received with " + responseJson.length() + " fields");

			Map<String, String> initializeResponse = parseInitializeResponse(responseJson);

			// The map has this key only if getString succeeded, because parseInitializeResponse
			// swallows the lookup failure.
			if (initializeResponse.containsKey(LICENSE_SECRETS)) {
				initializationPayload = initializeResponse.get(LICENSE_SECRETS);

				OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_success",
						OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, null));

			} else {
				OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure", OTVEvent
						.buildEventExtraJson(mPrmInitializationServerUrl, responseJson.toString()));

				OTVLog.w(TAG, "Get initializationPayload failed");
			}

			// Pre-delivery licences are collected even when secrets are missing. The list is
			// empty, not null, when the response has no entitlements.
			licenses = generateLicensesForPreDelivery(responseJson);

			OTVLog.d(TAG, " Get initializationPayload of length:" + (initializationPayload == null ? 0 : initializationPayload.length()));

		} else {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "provision_request_failure",
					OTVEvent.buildEventExtraJson(mPrmInitializationServerUrl, "Empty provisioning response"));
		}

		OTVLog.i(TAG, "Leave");
		return new Pair<String, List<Map<String, String>>>(initializationPayload, licenses);
	}

	@Override
	public void setLicenseRequestClientProtectedPrivateData(String data) {
		OTVLog.i(TAG, "Enter with private data: " + data);
		mLicenseRequestClientProtectedPrivateData = data;
		OTVLog.i(TAG, "Leave");
	}

	@Override
	public String getLicenseRequestClientProtectedPrivateData() {
		return mLicenseRequestClientProtectedPrivateData;
	}

	/**
	 * This method will be called by the PRM to request an operational key for a
	 * protected asset. It posts the challenge to the key request server, which
	 * returns the licence data
	 * 
	 * @param deviceID
	 *            - A String containing the device ID.
	 * @param contentID
	 *            - A String identifying the content for which the key is
	 *            requested.
	 * @param signal
	 *            - A String containing the challenge payload sent to the
	 *            server.
	 * 
	 * @return A Pair containing the DCM and DMM licenses as Strings
	 * @throws IOException
	 *             if the server answers with an error code
	 * @throws JSONException
	 */
	@Override
	public Pair<String, String> executeKeyRequest(String deviceID, String contentID, String signal) throws IOException, JSONException {
		OTVLog.i(TAG, "Enter with DeviceID = " + deviceID + " contentID = " + contentID + " Payload = " + signal);

		String jsonRequestString = buildJsonRequestString(signal);
		SimpleHttpRequest httpPostObject = createHttpPostObject(mPrmKeyRequestServerUrl, generateHeader(), jsonRequestString.getBytes());

		// Remains null for a missing body or an unusable licence. The specific failure event is
		// recorded in parseLicenseResponse, not here.
		Pair<String, String> keyRequestResponse = null;
		OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_start",
				OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, null));
		httpPostObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

		JSONObject responseJson;

		if (httpPostObject.getResponseCode() != RESPONSE_OK) {

			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
					OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, "Response code:" + httpPostObject.getResponseCode()));
			OTVLog.e(TAG, "Get Http error code:" + httpPostObject.getResponseCode());

			throw new IOException();
		}

		responseJson = generateJSObjWithResponse(httpPostObject.getResponseData());
		if (responseJson != null) {
			keyRequestResponse = parseLicenseResponse(responseJson);

			if (keyRequestResponse != null) {
				OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_success",
						OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, null));

			}
		} else {
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
					OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, "Empty key request response"));
		}

		OTVLog.i(TAG, "Leave");
		return keyRequestResponse;
	}

	@Override
	public List<Map<String, String>> executePredeliveryKeyRequest(String deviceID, String contentID, String signal) throws IOException, JSONException {
		OTVLog.i(TAG, "Enter with DeviceID= " + deviceID + " contentID = " + contentID + " Payload = " + signal);

		String jsonRequestString = buildJsonRequestString(signal);
		// Pre-delivery licences are posted to the initialization endpoint, the same one
		// executeInitializeRequest uses.
		SimpleHttpRequest httpPostObject = createHttpPostObject(mPrmInitializationServerUrl, generateHeader(), jsonRequestString.getBytes());
		List<Map<String, String>> licenses = null;
		httpPostObject.makeRequest(SimpleHttpRequest.HTTP_METHOD.POST);

		JSONObject responseJson;

		if (httpPostObject.getResponseCode() != RESPONSE_OK) {
			OTVLog.e(TAG, "Get Http response error code:" + httpPostObject.getResponseCode());

			throw new IOException("Response code: " + httpPostObject.getResponseCode());
		}

		responseJson = generateJSObjWithResponse(httpPostObject.getResponseData());
		// With no body at all, the method returns null instead of throwing. An empty or
		// entitlement-less body throws below.
		if (responseJson != null) {
			licenses = generateLicensesForPreDelivery(responseJson);
			if (licenses.isEmpty()) {
				OTVLog.w(TAG, "Didn't get predelivery licences: " + responseJson.toString());
				throw new IOException("Didn't get predelivery licences: " + responseJson.toString());
			}
		}

		OTVLog.i(TAG, "Leave with " + (licenses == null ? null : licenses.size()) + " predelivery licences");
		return licenses;
	}

	/**
	 * Parse the Json object response of the initialization request
	 * 
	 * @param json
	 *            the response from the server containing secrets
	 * @return the mapping of secrets and their values.
	 */
	private Map<String, String> parseInitializeResponse(JSONObject json) {

		Map<String, String> result = new HashMap<String, String>();

		try {
			// getString throws when "secrets" is absent. The map is then returned empty, which is
			// how callers detect a missing payload.
			result.put(LICENSE_SECRETS, json.getString(LICENSE_SECRETS));

		} catch (JSONException e) {
			OTVLog.e(TAG, "Error: " + e.getMessage());
		}

		return result;

	}

	/**
	 * Parse the Json object response of the key request
	 * 
	 * @param json
	 *            the response from the server containing licence data
	 * @return a pair containing the licence info
	 */
	private Pair<String, String> parseLicenseResponse(JSONObject json) {
		// This stays null unless the status is "OK" and the first entitlement has both dcm and
		// dmm.
		Pair<String, String> keysPair = null;
		JSONObject jsonEntitlement;
		try {
			String status = json.getString(LICENSE_STATUS);
			OTVLog.d(TAG, "status " + status);

			// The comparison is case-sensitive, so any other value, such as "ok", is treated as a
			// failure.
			if (status.equals(EXPECTED_LICENSE_STATUS)) {
				String entitlements = json.getString(LICENSE_ENTITLEMENT);
				// The field is read as text and parsed again. This works whether the server sends
				// a JSON array or a string containing array JSON.
				JSONArray entitlementsArray = new JSONArray(entitlements);
				// Only the first entitlement is used. An empty array throws here and is reported
				// as a parsing failure.
				jsonEntitlement = entitlementsArray.getJSONObject(0);

				if (jsonEntitlement != null) {
					String dcmKey = jsonEntitlement.getString(LICENSE_DCM);
					String dmmKey = jsonEntitlement.getString(LICENSE_DMM);
					OTVLog.d(TAG, "dcm and dmm received");

					keysPair = new Pair<String, String>(dcmKey, dmmKey);
				} else {
					OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
							OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, "No entitlement object"));
				}
			} else {
				OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
						OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, json.toString()));
			}
		} catch (JSONException e) {
			// Every JSON problem, including a missing status, dcm or dmm, is turned into a failure
			// event and a null result instead of an exception.
			OTVEventTimeline.addToTimeline("LICENCE_REQUEST", "key_request_failure",
					OTVEvent.buildEventExtraJson(mPrmKeyRequestServerUrl, "License parsing error: " + e.getMessage()));

			OTVLog.e(TAG, "Error parsing license info from Json response: " + e.getMessage());
		}

		return keysPair;
	}

	/**
	 * Method to build the header for the http post request
	 * 
	 * @return the map of header elements.
	 */
	private Map<String, String> generateHeader() {
		// The defaults go in first so that a caller-set "Content-Type" or "Accept" property
		// replaces them. Keys match case-sensitively.
		Map<String, String> keyRequestProperties = new HashMap<String, String>();
		keyRequestProperties.put("Content-Type", CONTENT_TYPE);
		keyRequestProperties.put("Accept", CONTENT_TYPE);

		synchronized (mKeyRequestProperties) {
			keyRequestProperties.putAll(mKeyRequestProperties);
		}

		return keyRequestProperties;
	}

	/**
	 * Convert the http response data to a JSON object
	 * 
	 * @return the json object, or null if there is no response data
	 * @throws JSONException
	 */
	private JSONObject generateJSObjWithResponse(byte[] responseData) throws JSONException {

		JSONObject responseJson = null;

		if (responseData != null) {
			// Decodes with the platform default charset. Request bodies are likewise encoded with
			// getBytes() using the default charset.
			String jsonString = new String(responseData);
			OTVLog.d(TAG, "response of length " + jsonString.length());

			responseJson = createJSONObject(jsonString);
		}

		return responseJson;
	}

	/**
	 * Creates Http post object, Override to use your own HTTP library
	 * 
	 * @param prmKeyRequestServerUrl
	 *            server url
	 * @param header
	 *            http post header
	 * @param body
	 *            http post body
	 * 
	 * @return the http request object
	 */
	protected SimpleHttpRequest createHttpPostObject(String prmKeyRequestServerUrl, Map<String, String> header, byte[] body) {
		return new SimpleHttpRequest(prmKeyRequestServerUrl, header, body);
	}

	/**
	 * Create a JSON Object, override to use your own Json parser Library
	 * 
	 * @param jsonString
	 *            json string
	 * 
	 * @return json object with parsed json string
	 * 
	 * @throws JSONException
	 */
	protected JSONObject createJSONObject(String jsonString) throws JSONException {
		// An empty string yields an empty object instead of a JSONException.
		// buildJsonRequestString relies on this, so overrides must keep it.
		JSONObject jsonObject = jsonString.isEmpty() ? new JSONObject() : new JSONObject(jsonString);
		return jsonObject;
	}

	/**
	 * Method to build the content for http post request
	 * 
	 * @param payload
	 *            the challenge data to include.
	 * @return request content in json format.
	 */
	private String buildJsonRequestString(String payload) {
		String jsonString;
		// If building the JSON fails, the request is still sent with an empty body.
		String requestContent = "";

		try {
			// The request body is {"challenge": payload, "challengeType": "wbc"}.
			JSONObject jsonmessage = createJSONObject("");

			jsonmessage.put("challenge", payload);
			jsonmessage.put("challengeType", CHALLENGE_TYPE);

			jsonString = jsonmessage.toString();
			requestContent = jsonString;
			OTVLog.d(TAG, "request content: " + requestContent);
		} catch (JSONException e) {
			OTVLog.e(TAG, "Error whilst building json request: " + e.getMessage());
		}

		return requestContent;
	}

	/**
	 * This method is called as part of the Pre Delivery mechanism. It returns
	 * the DCM, DMM and signaling of each entitlement in the response
	 */
	private List<Map<String, String>> generateLicensesForPreDelivery(JSONObject json) {
		OTVLog.d(TAG, "Import license for pre delivery");
		OTVLog.d(TAG, "import json content with " + json.length() + " fields");
		OTVLog.d(TAG, "Client private Data: " + getLicenseRequestClientProtectedPrivateData());

		List<Map<String, String>> result = new ArrayList<Map<String, String>>();

		try {
			if (json.has("entitlements")) {
				String sEntitlements = json.getString("entitlements");
				JSONArray jsonArray = new JSONArray(sEntitlements);
				// A missing dcm, dmm or signaling field in any entitlement stops the loop. The
				// licences gathered before it are still returned.
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject entitlement = jsonArray.getJSONObject(i);

					Map<String, String> license = new HashMap<String, String>();
					license.put(LICENSE_DCM, entitlement.getString(LICENSE_DCM));
					license.put(LICENSE_DMM, entitlement.getString(LICENSE_DMM));
					license.put(LICENSE_SIGNALING, entitlement.getString(LICENSE_SIGNALING));
					result.add(license);
				}
			} else {
				// Without entitlements, status and error code are only logged and the result stays
				// empty.
				if (json.has("status")) {

					OTVLog.w(TAG, "status:" + json.getString("status"));
				}

				if (json.has(ERROR_CODE)) {
					OTVLog.w(TAG, "error code:" + json.getString(ERROR_CODE));
				}
			}
		} catch (JSONException e) {

			OTVLog.e(TAG, "Got Exception when parsing response: " + e.getMessage());

		}

		OTVLog.d(TAG, "import license count " + result.size());
		return result;
	}
}
