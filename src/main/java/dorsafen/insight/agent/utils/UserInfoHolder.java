/*
 * Holds profile and address details for one user and serializes them into a JSONObject through
 * toJSON. All fields start null, and every accessor and toJSON lock on the instance, so toJSON
 * reads one consistent set of values.
 */
package dorsafen.insight.agent.utils;

import dorsafen.otv.sdk.OTVLog;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHolder implements IJSONSerializable {

    private static final String TAG = "UserInfoHolder";

    private String mUserId;

    private String mAccountId;

    private String mFullName;

    private String mGender;

    /**
     * Boxed so the age can stay unset as null rather than defaulting to 0.
     */
    private Integer mAge;

    private String mAgeRange;

    private String mCategory;

    private String mStreet;

    private String mCity;

    private String mState;

    private String mPostcode;

    private String mCountry;

    public synchronized String getUserId() {
        return mUserId;
    }

    public synchronized void setUserId(String userId) {
        this.mUserId = userId;
    }

    public synchronized String getAccountId() {
        return mAccountId;
    }

    public synchronized void setAccountId(String accountId) {
        this.mAccountId = accountId;
    }

    public synchronized String getFullName() {
        return mFullName;
    }

    public synchronized void setFullName(String fullName) {
        this.mFullName = fullName;
    }

    public synchronized String getGender() {
        return mGender;
    }

    public synchronized void setGender(String gender) {
        this.mGender = gender;
    }

    public synchronized Integer getAge() {
        return mAge;
    }

    public synchronized void setAge(Integer age) {
        this.mAge = age;
    }

    public synchronized String getAgeRange() {
        return mAgeRange;
    }

    public synchronized void setAgeRange(String ageRange) {
        this.mAgeRange = ageRange;
    }

    public synchronized String getCategory() {
        return mCategory;
    }

    public synchronized void setCategory(String category) {
        this.mCategory = category;
    }

    public synchronized String getStreet() {
        return mStreet;
    }

    public synchronized void setStreet(String street) {
        this.mStreet = street;
    }

    public synchronized String getCity() {
        return mCity;
    }

    public synchronized void setCity(String city) {
        this.mCity = city;
    }

    public synchronized String getState() {
        return mState;
    }

    public synchronized void setState(String state) {
        this.mState = state;
    }

    public synchronized String getPostcode() {
        return mPostcode;
    }

    public synchronized void setPostcode(String postcode) {
        this.mPostcode = postcode;
    }

    public synchronized String getCountry() {
        return mCountry;
    }

    public synchronized void setCountry(String country) {
        this.mCountry = country;
    }

    /**
     *  Return this information in JSON format
     *
     * @return JSONObject, or null if it could not be built
     */
    @Override
    public synchronized JSONObject toJSON() {
        JSONObject info = new JSONObject();
        // Street, city, state and postcode go into this nested "address" object, while country is
        // written at the top level beside it.
        JSONObject address = new JSONObject();

        try {
            // org.json removes a key put with a null value, so fields never set are left out
            // rather than written as null; an untouched holder yields just {"address":{}}, since
            // the address object itself is never null.
            info.put("userId", getUserId());
            info.put("accountId", getAccountId());
            info.put("fullName", getFullName());
            info.put("gender", getGender());
            info.put("age", getAge());
            info.put("ageRange", getAgeRange());
            info.put("category", getCategory());
            address.put("street", getStreet());
            address.put("city", getCity());
            address.put("state", getState());
            // The key is spelled "postCode" here, unlike the field and its accessors.
            address.put("postCode", getPostcode());
            info.put("country", getCountry());
            info.put("address", address);
        } catch (JSONException e) {
            OTVLog.e(TAG, "Error whilst building json user information: " + e.getMessage());
            // A failure returns null instead of a partial object, so callers of toJSON have to
            // handle null.
            return null;
        }
        return info;
    }
}
