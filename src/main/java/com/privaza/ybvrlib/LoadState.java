package com.privaza.ybvrlib;

/**
 * Package-private, so only classes in com.privaza.ybvrlib can use these values.
 */
enum LoadState {
    NOT_LOADED,
    LOADED
}
