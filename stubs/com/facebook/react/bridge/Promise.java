// Stand-in for React Native's Promise: the host's promises record and print what they receive.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);
}
