// Stand-in for the Branch SDK's Branch (link attribution, an outside service); it never touches a network.
package io.branch.referral;

import org.json.JSONObject;

public class Branch {
    public static void enableLogging() {
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
