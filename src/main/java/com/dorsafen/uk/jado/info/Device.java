package com.dorsafen.uk.jado.info;

import android.content.Context;
import android.os.Build;

/**
 * Class for providing all available device information
 */
public class Device {

    /**
     * Always "Handheld". Nothing here detects the device type.
     */
    private String deviceType = "Handheld";

    /**
     * A name of the device model. Appears to the user, e.g.: Nexus 5.
     * Information in this field should be useful for the end user, not for the developer: for example, Nexus 5 is the reference Android device (code named hammerhead, but that code name means nothing to the end user.
     */
    public String model = Build.MODEL;

    /**
     * A name of the company that builds the device (like Samsung).
     */
    public String manufacturer = Build.MANUFACTURER;

    /**
     * CPU information of the device.
     */
    private DeviceCPU mDeviceCPU = new DeviceCPU();

    /**
     * An operating system of the device, for example, Android
     */
    public String osType = "Android";

    /**
     * Operating system version for example, 6.0.1
     */
    public String version = Build.VERSION.RELEASE;

    /*
     * A display resolution of the device
     */
    private DeviceScreen mDeviceScreen;

    /*
     * Initialize the device class
     * Fill all fields
     */
    public Device(Context context) {
        // Constructing a Device reads /proc and /sys files on the calling thread.
        mDeviceCPU.populateInfo();
        // Screen size is captured once here, so a later rotation is not reflected in this object.
        mDeviceScreen = new DeviceScreen(context);
    }

    /**
     * Returns the json string with OS information in the format
     *  {
     *      "type"    : "device OS type",
     *      "version" : "os version",
     *  }
     */
    public String getOS() {
        return "{"
                + "\"type\":" + "\"" + this.osType + "\"" + ","
                + "\"version\":" + "\"" + this.version + "\""
                + "}";
    }

    /**
     * Returns the device CPU information in the DeviceCPU format
     *  {
     *      "cores"     : "cpu cores counts",
     *      "frequency" : "max cpu frequency",
     *      "neon"      : "cpu has neon or not"
     *  }
     */
    public DeviceCPU getCPU() {
        // Returns the held instance itself, so changes made by a caller show up in later output.
        return this.mDeviceCPU;
    }

    /**
     * Returns the json string with hardware information in the format
     {
     "type":"device type",
     "model":"device model",
     "manufacturer":"device manufacturer"
     }
     */
    public String getHardware() {
        // Values are inserted without JSON escaping. A quote or backslash in the model or
        // manufacturer would make the output invalid JSON.
        return "{"
                + "\"type\":" + "\"" + this.deviceType + "\"" + ","
                + "\"model\":" + "\"" + this.model + "\"" + ","
                + "\"manufacturer\":" + "\"" + this.manufacturer + "\""
                + "}";
    }

    /**
     * Returns the device Screen information in the DeviceScreen format
     {
     "width":"screen width",
     "height":"screen height",
     "density":"screen density"
     }
     */
    public DeviceScreen getScreen() {
        return this.mDeviceScreen;
    }

}
