/*
 * Six log levels numbered 0 to 5; YBVRSDKManager maps each by its number onto the library's own
 * levels.
 */
package com.privaza.sdksupport.config;

public enum LogType {
    info(0),
    warning(1),
    error(2),
    fatalError(3),
    exception(4),
    none(5);

    private final int value;

    private LogType(int v) {
        value = v;
    }

    public int getValue() {
        return value;
    }
}
