package com.privaza.ybvrlib;

/**
 * Package-private, so it is visible only within com.privaza.ybvrlib.
 */
enum SourceType {
    LOCAL_DEFAULT,
    REMOTE
}
