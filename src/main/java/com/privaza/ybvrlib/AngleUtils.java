package com.privaza.ybvrlib;

/** This enumerator defines accepted angle units **/
public class AngleUtils {
    public enum AnalyticsAngleUnit {
        /**
         * Euler angles in degrees as Unity supplies them; the other unit is radians.
         */
        UNITY_EULER_DEGREES,
        NATIVE_RADIANS
    }
}
