package dorsafen.otv.sdk.drm;

/**
 * Offers Security levels of DRM supported.
 *
 *
 */
public enum OTVDrmSecurityLevel
{
    /**
     * Unknown protection level.
     */
    OTVDRMSL_UNKNOWN(0),

    /**
     * Software-based whitebox crypto.
     */
    OTVDRMSL_SW(1),

    /**
     * Most of the content processing occurs in the Trusted Execution Environment (TEE).
     * Only the decoding and rendering of the content occurs in the clear video path.
     */
    OTVDRMSL_HW_CRYPT(2),

    /**
     * All content processing, from decryption to rendering frames, occurs in the TEE.
     */
    OTVDRMSL_HW_DECODE(3);

    private final int mValue;

    OTVDrmSecurityLevel(int value) {
        mValue = value;
    }

    /**
     * Matching is exact and case-sensitive, so "l1" or "" maps to OTVDRMSL_UNKNOWN. A null
     * argument throws, because a switch on a null String does.
     */
    static public OTVDrmSecurityLevel fromValue(String dmrSecLevel) {
        OTVDrmSecurityLevel secLevel;
        switch(dmrSecLevel) {
            case "L1":
                secLevel = OTVDRMSL_HW_DECODE;
                break;
            case "L2":
                secLevel = OTVDRMSL_HW_CRYPT;
                break;
            case "L3":
                secLevel = OTVDRMSL_SW;
                break;
            default:
                secLevel = OTVDRMSL_UNKNOWN;
        }

        return secLevel;
    }
};
