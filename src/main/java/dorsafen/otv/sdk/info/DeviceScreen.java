/*
 * Captures the full display size in pixels and its density in dpi from the platform display
 * metrics, using the Context given to the constructor. The fields are filled once at construction
 * and never refreshed. toString and toJSONString only format them.
 */
package dorsafen.otv.sdk.info;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dorsafen.otv.sdk.OTVLog;

/**
 * @class DeviceScreen class
 * @brief construct Device screen info
 */
public class DeviceScreen {
    private static final String TAG = "DeviceScreen";

    public int width;   //pixel
    public int height;
    public int density; // dots per inch

    public DeviceScreen(Context context) {
        getNMPDeviceScreen(context);
    }

    public String toString() {
        StringBuilder infoBuilder = new StringBuilder();

        infoBuilder.append("DeviceScreen : ").append("\n");
        infoBuilder.append("size : '").append(width).append("x").append(height).append("'").append("\n");
        infoBuilder.append("density : '").append(density).append("'").append("\n");
        return infoBuilder.toString();
    }

    public String toJSONString() {
        StringBuilder infoBuilder = new StringBuilder();
        // A density of 0 is written as JSON null, while width and height are always written as
        // numbers.
        String densityStr = density == 0 ? "null" : String.valueOf(density);

        infoBuilder.append("{");
        infoBuilder.append("\"width\":").append(width).append(",");
        infoBuilder.append("\"height\":").append(height).append(",");
        infoBuilder.append("\"density\":").append(densityStr);
        infoBuilder.append("}");

        return infoBuilder.toString();
    }

    private void getNMPDeviceScreen(Context context) {
        OTVLog.v(TAG, "Enter");
        DisplayMetrics dm = new DisplayMetrics();
        Display display;

        // From API 30 the display comes from the context itself; older versions use the window
        // manager's default display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.getDisplay();
        } else {
            display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }

        // Real metrics give the whole physical display size, including areas used by system bars.
        display.getRealMetrics(dm);

        Point point = new Point(dm.widthPixels, dm.heightPixels);

        this.width = point.x;
        this.height = point.y;
        this.density = dm.densityDpi;
        OTVLog.v(TAG, "Leave");
    }
}
