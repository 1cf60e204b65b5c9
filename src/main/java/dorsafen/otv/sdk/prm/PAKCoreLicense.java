package dorsafen.otv.sdk.prm;

import dorsafen.cpak.api.IPakCoreLicense;

/**
 * One licence from the PRM server, as handed to the PAK agent.
 */
final class PAKCoreLicense implements IPakCoreLicense {
    final String mDcm;
    final String mDmm;
    final String mSignaling;

    PAKCoreLicense(String dcm, String dmm, String signaling) {
        mDcm = dcm;
        mDmm = dmm;
        mSignaling = signaling;
    }
}
