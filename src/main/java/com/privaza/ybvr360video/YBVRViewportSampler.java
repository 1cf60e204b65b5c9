/*
 * Looks up which viewport indices offer a representation id at a given second.
 */
package com.privaza.ybvr360video;

import java.util.ArrayList;

public interface YBVRViewportSampler {
    ArrayList<Integer> getFacesForFormat(String format, int timeInSecs);
}
