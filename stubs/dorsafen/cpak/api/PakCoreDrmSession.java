// Stand-in for the native PAK core's DRM session (see PakCore).
package dorsafen.cpak.api;

/**
 * This stub gives only the API shape; no PakCore instance exists here to produce sessions.
 */
public interface PakCoreDrmSession {
    enum EDRMSessionStatus {
        WAITING_FOR_ENTITLEMENT
    }

    enum EDRMAccess {
        GRANTED,
        DENIED,
        DENIED_EXPIRED,
        DENIED_INVALID_ENTITLEMENT
    }

    EDRMSessionStatus getStatus();

    EDRMAccess getAccess();

    PakCoreDrmEntitlement getRelatedDrmEntitlement();

    void addAccessChangedListener(IPakCoreNotifListener listener);

    void removeAccessChangedListener(IPakCoreNotifListener listener);
}
