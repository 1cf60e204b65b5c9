// Stand-in for the PackageList that React Native's tooling generates from the JS project: the packages of the
// autolinked native libraries. This repository holds no JS project. The 360° video module (com.dorsafen.ybvr) is
// such a library. react-native-splash-screen stays out of it (MainApplication adds its package by hand, and a module
// registered twice fails); the other plugins' packages (Branch, orientation locker, gesture handler) are left out
// because nothing here calls their modules.
package com.facebook.react;

import com.dorsafen.ybvr.YBVRPackage;

import java.util.ArrayList;
import java.util.Arrays;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(new YBVRPackage()));
    }
}
