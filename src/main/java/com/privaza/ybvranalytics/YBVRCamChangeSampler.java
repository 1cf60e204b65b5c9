package com.privaza.ybvranalytics;

/**
 * Only a yes/no answer is exposed. The camera involved is not reported.
 */
public interface YBVRCamChangeSampler {
    // returns whether a camera change was sampled.
    boolean isCameraChange();
}
