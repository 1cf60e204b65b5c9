package dorsafen.otv.sdk.info;

/**
 * GPU information of the device. Android offers no portable way to read the GPU's cores or
 * frequency, so both stay null (unknown).
 */
public class DeviceGPU {
    public Integer cores;
    public Float frequency; // GHz
}
