// Stand-in for React Native's Callback: the host's callbacks record and print what they receive.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
