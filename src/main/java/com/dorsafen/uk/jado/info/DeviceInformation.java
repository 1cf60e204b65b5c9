/*
 * Builds the device-information JSON string. A Device collects OS, CPU, hardware and screen data
 * when it is constructed. toJSONString then joins those JSON fragments by plain concatenation,
 * adding a fixed GPU entry of nulls and a "secureplayer" object of empty arrays.
 */
package com.dorsafen.uk.jado.info;

import android.content.Context;

/*
 *  Class for building device information
 */
public class DeviceInformation {

    private Device mDevice;

    /*
     * Initialize the device class
     * Fill all fields
     */
    public DeviceInformation(Context context) {
        // CPU info and screen metrics are read here, once, so the string shows their state at
        // construction time.
        mDevice = new Device(context);
    }

    /*
     * Returns the json string
    {
        "device":{
            "OS":{"type":"Android","version":"5.0"},
            "CPU":{"cores":2,"frequency":1.2, "neon":false},
            "GPU":{"cores": null,"frequency":null},
            "hardware":{"type":"Handheld","model":"HD1260","manufacturer":"Hisense"},
            "screen":{"width":720,"height":1280,"density":320}
        },
        "secureplayer":{
            "codecs":[],
            "DRMs":[],
            "streamings":[]
        }
    }
    */
    public String toJSONString() {
        String result = "{";
        result += "\"device\":{";
        result += "\"OS\":" + this.mDevice.getOS() + ",";
        result += "\"CPU\":" + this.mDevice.getCPU().toJSONString() + ",";
        // No GPU details are collected, so both fields are always null.
        result += "\"GPU\":" + "{\"cores\": null,\"frequency\":null}" + ",";
        result += "\"hardware\":" + this.mDevice.getHardware() + ",";
        result += "\"screen\":" + this.mDevice.getScreen().toJSONString();
        result += "} ";

        result += ", ";
        result += "\"secureplayer\": {";
        result += "\"codecs\":[]" + ",";
        result += "\"DRMs\":[]" + ",";
        result += "\"streamings\":[]";
        result += "}";
        result += "}";
        return result;
    }
    }
