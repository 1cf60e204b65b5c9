// Stand-in for the Branch SDK's Branch (link attribution, an outside service); it never touches a network.
// Without Branch's servers, a session's referring parameters are what the opening link itself carries: its query
// parameters (a link may carry e.g. $android_deeplink_path there), given once for each link.
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Branch {
    private static final Branch instance = new Branch();
    private Uri answered;

    public static void enableLogging() {
    }

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        Map<String, String> referringParams = new HashMap<>();
        if (data != null && data.isHierarchical() && !data.equals(answered)) {
            answered = data;
            for (String name : data.getQueryParameterNames()) referringParams.put(name, data.getQueryParameter(name));
        }
        callback.onInitFinished(new JSONObject(referringParams), null);
        return true;
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
