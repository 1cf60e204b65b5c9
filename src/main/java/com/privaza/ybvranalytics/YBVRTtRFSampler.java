/*
 * Single-method interface for anything that returns a TtRF value as an int.
 */
package com.privaza.ybvranalytics;

public interface YBVRTtRFSampler {

    int getTtRF();

}
