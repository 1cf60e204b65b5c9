// Stand-in for the Google IMA SDK's ImaSdkSettings: no setting is used.
package com.google.ads.interactivemedia.v3.api;

public interface ImaSdkSettings {
}
