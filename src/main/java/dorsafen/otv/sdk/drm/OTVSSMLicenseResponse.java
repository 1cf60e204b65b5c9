/*
 * Holds a license byte array and an integer heartbeat exactly as passed in; the getters return
 * them without copying or checks.
 */
package dorsafen.otv.sdk.drm;

/**
 * SSM licenceResponse class
 * @hide
 * */
public class OTVSSMLicenseResponse {
    private byte[] mLicense;
    private int    mHeartbeat;

    public OTVSSMLicenseResponse(byte[] license_, int heartbeat_) {
        mLicense = license_;
        mHeartbeat = heartbeat_;
    }

    public byte[] getLicense() { return mLicense; }
    public int    getHeartbeat() { return mHeartbeat; }
}
