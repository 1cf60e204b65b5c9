/*
 * Reads the default display's width and height in pixels and its density in dpi, once, in the
 * constructor, and serializes them as JSON. Where the platform allows, it uses the full physical
 * display size rather than the app's usable area.
 */
package com.dorsafen.uk.jado.info;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

/***
 * Class for getting Screen parameters: width, height and density.
 */
public class DeviceScreen {

    private static final String TAG = "DeviceScreen";

    /**
     * Device screen information
     */
    public int width;
    public int height;
    public int density;

    /*
     * Populate all Screen parameters
     */
    public DeviceScreen(Context context) {
        getNMPDeviceScreen(context);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DeviceScreen : \n");

        stringBuilder.append("size : '")
                .append(this.width).append("x")
                .append(this.height)
                .append("'\n");

        stringBuilder.append("density : '")
                .append(this.density)
                .append("'\n");
        return stringBuilder.toString();
    }

    /*
     * Returns the json string
    {"width":100,"height":200,"density":300}
    Note: "density" parameter value could be null
     */
    public String toJSONString() {
        // A density of 0 is written as JSON null; for example, 720, 1280 and 320 give
        // {"width":720,"height":1280,"density":320}.
        String density = this.density == 0 ? "null" : String.valueOf(this.density);

        return "{"
                + "\"width\":" + this.width + ","
                + "\"height\":" + this.height + ","
                + "\"density\":" + density
                + "}";
    }

    private void getNMPDeviceScreen(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        // Fills dm with the app-usable size and density first, so the fallback path keeps these
        // values if the raw-size lookup fails.
        display.getMetrics(dm);

        if (Build.VERSION.SDK_INT >= 17) { // Android 4.2
            // On API 17 and later this overwrites dm with the real display size, including areas
            // used by system decorations.
            display.getRealMetrics(dm);
        } else if (Build.VERSION.SDK_INT >= 14) { // Android 4.0
            // Raw size via non-public API calls
            try {
                // API 14 to 16 have no public call for the real size, so getRawHeight and
                // getRawWidth are called by reflection. If that fails, the exception is ignored
                // and the size from getMetrics stays.
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                int realWidth = (Integer) mGetRawW.invoke(display);
                int realHeight = (Integer) mGetRawH.invoke(display);
                dm.widthPixels = realWidth;
                dm.heightPixels = realHeight;
            } catch (Exception e) {
            }
        }
        Point size = new Point(dm.widthPixels, dm.heightPixels);
        width = size.x;
        height = size.y;
        // densityDpi always comes from getMetrics or getRealMetrics, since the reflection path
        // sets only width and height.
        density = dm.densityDpi;
    }
}
