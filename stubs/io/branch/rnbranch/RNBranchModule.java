// Stand-in for react-native-branch's RNBranchModule (Branch link attribution, an outside service):
// it never touches a network, so no session starts and no link is attributed.
package io.branch.rnbranch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class RNBranchModule {
    public static void getAutoInstance(Context context) {
    }

    public static void initSession(Uri uri, Activity activity) {
    }

    public static void onNewIntent(Intent intent) {
    }
}
