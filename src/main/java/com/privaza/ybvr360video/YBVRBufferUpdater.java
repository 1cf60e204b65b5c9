/*
 * Callbacks for buffering, late-load and recovery events during bandwidth modulation.
 */
package com.privaza.ybvr360video;

public interface YBVRBufferUpdater {
    void bandwidthModulationBuffering();
    void bandwidthModulationLateLoad();

    void bandwidthModulationRecover();
}
