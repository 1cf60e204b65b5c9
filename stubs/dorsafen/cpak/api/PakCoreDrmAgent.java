// Stand-in for the native PAK core's DRM agent (see PakCore).
package dorsafen.cpak.api;

import java.util.List;

/**
 * This stub gives only the agent's API shape: PakCore.getInstance() always returns null here, so
 * no agent is ever reached through it.
 */
public interface PakCoreDrmAgent {
    enum EPakState {
        READY,
        ERROR_CONNECTION_REQUIRED,
        FATAL_ERROR,
        FATAL_ERROR_OPERATOR,
        FATAL_ERROR_PHONE_STATE_PERMISSION,
        FATAL_ERROR_STORAGE_PERMISSION
    }

    enum ELicenseImportationState {
        DONE
    }

    EPakState getState();

    void addPakStateChangedListener(IPakCoreNotifListener listener);

    void removePakStateChangedListener(IPakCoreNotifListener listener);

    void addSessionsChangedListener(IPakCoreNotifListener listener);

    void removeSessionsChangedListener(IPakCoreNotifListener listener);

    void addLicenseImportationStateChangedListener(IPakCoreNotifListener listener);

    void removeLicenseImportationStateChangedListener(IPakCoreNotifListener listener);

    ELicenseImportationState getLicenseImportationState();

    String getDeviceId();

    String getDeviceUniqueId();

    String getInitializationPayloadForServer(String clientPrivateData);

    boolean initialize(String secrets);

    boolean importLicenses(List<IPakCoreLicense> licenses, boolean persist);

    String getPrefetchLicensesPayloadForServer(String clientPrivateData);

    List<PakCoreDrmSession> getDrmSessions();

    List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean includeExpired);

    List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(String contentName, String contentId);

    void eraseStoredEntitlements(List<PakCoreDrmEntitlement> entitlements);
}
