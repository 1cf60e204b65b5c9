package com.privaza.ybvr360video;

/**
 * Interface supported by components where a volume can be adjusted.
 */
public interface YBVRAudioAdjuster {

    /**
     * Sets the volume of the component.
     *
     * @param volume The new volume.
     */
    void setAudioVolume(float volume);

}
