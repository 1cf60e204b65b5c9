package dorsafen.otv.sdk.info;

import android.content.Context;

/**
 * Hardware information of the device: CPU and GPU.
 */
public class Device {

    private final DeviceCPU mDeviceCPU = new DeviceCPU();
    private final DeviceGPU mDeviceGPU = new DeviceGPU();

    /**
     * Reads the CPU information from /proc and /sys on the calling thread.
     */
    public Device(Context context) {
        mDeviceCPU.populateInfo();
    }

    public DeviceCPU getCPU() {
        return mDeviceCPU;
    }

    public DeviceGPU getGPU() {
        return mDeviceGPU;
    }
}
