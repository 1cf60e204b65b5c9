package dorsafen.otv.sdk.drm;

/**
 * Encapsulates a DRM system.
 *
 *
 * <p> The instance of this class is returned by the {@link OTVDRM}.
 * This class provides information about a DRM system including the key-system name and the security
 * level implemented.
 *
 * @see OTVDRM
 * @see OTVDrmSecurityLevel
 */
public class OTVDrmInfo {
    /**
     * Values are set only through init, and the class has no setters.
     */
    private String mName;
    private OTVDrmSecurityLevel mSecurityLevel;
    private String mContentType = "";

    /**
     * Content type defaults to "", as for entries built from a key-system query alone.
     */
    public OTVDrmInfo(String name, OTVDrmSecurityLevel securityLevel) {
        init(name, securityLevel, "");
    }

    public OTVDrmInfo(String name, OTVDrmSecurityLevel securityLevel, String contentType) {
        init(name, securityLevel, contentType);
    }

    private void init(String name, OTVDrmSecurityLevel securityLevel, String contentType) {
        this.mName = name;
        this.mSecurityLevel = securityLevel;
        this.mContentType = contentType;
    }

    /**
     * Get the name of the DRM key-system.
     */
    public String name() {
        return mName;
    }

    /**
     * Get the DRM security level.
     */
    public OTVDrmSecurityLevel securityLevel() {
        return mSecurityLevel;
    }

    /**
     * Get the content type.
     */
    public String contentType() { return mContentType; }

    /**
     * Example output: {name:com.widevine.alpha, Level:OTVDRMSL_HW_DECODE, Content Type:}.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("name:");
        builder.append(this.name());
        builder.append(", ");
        builder.append("Level:");
        builder.append(this.securityLevel());
        builder.append(", ");
        builder.append("Content Type:");
        builder.append(this.contentType());
        builder.append("}");

        return builder.toString();
    }
}
