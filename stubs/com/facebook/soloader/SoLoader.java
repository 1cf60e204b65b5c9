// Stand-in for SoLoader, React Native's native-library loader. This host loads no native libraries.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
