/*
 * Lists the three states a configuration file's validity can be in.
 */
package com.privaza.ybvrlib;

enum ConfigStatus {
    OUTDATED, UPDATED, DOWNLOADING
}
