// Stand-in for React Native's generated PackageList (the packages that the JS project's native libraries
// link in). This repository holds no JS project, and the project calls none of those libraries' modules,
// so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(java.util.Arrays.<ReactPackage>asList(new com.dorsafen.ybvr.YBVRPackage()));
    }
}
