// Stand-in for the native PAK core's stored entitlement (see PakCore).
package dorsafen.cpak.api;

public interface PakCoreDrmEntitlement {
    enum EEntitlementState {
        MISSING
    }

    EEntitlementState getState();

    String getContentName();

    String getContentId();

    String getEntitlementPayloadForServer(String clientPrivateData);

    void setEntitlement(String dcm, String dmm);

    String generatePrmSyntax();
}
